/*
 * Tests the XML event stream that wraps a JDBC result set. Each row becomes an element with one
 * child per column. The tests cover skipping by event-type mask, by element name, and by both.
 * skipElement passes a whole element, and a sub-stream reads exactly one row while the parent
 * stream resumes after it. A row that fails during fetching is raised as XMLStreamException. The
 * internal FIFO keeps order when it wraps around and grows.
 */
package com.bea.wlw.runtime.core.control.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.example.Main;

import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.XMLEvent;
import weblogic.xml.stream.XMLInputStream;
import weblogic.xml.stream.XMLStreamException;

class ResultSetXMLInputStreamTest {

    static ResultSetXMLInputStream stream(String sql) throws Exception {
        // Each call rebuilds the example table, so every test starts from the same five rows.
        return new ResultSetXMLInputStream(Main.customers().getConnection().createStatement().executeQuery(sql));
    }

    @Test
    void skipsToTypesAndNames() throws Exception {
        ResultSetXMLInputStream s = stream("SELECT ID, NAME FROM CUSTOMER WHERE ID < 3 ORDER BY ID");
        // The mask joins two event types, and the first match is the text of the first ID. peek
        // returns that event without consuming it, so next returns it again.
        assertTrue(s.skip(XMLEvent.CHARACTER_DATA | XMLEvent.END_ELEMENT));
        assertEquals("1", s.peek().toString());
        assertEquals("1", s.next().toString());
        // An element name matches only with the stream's default namespace; the skip stops before
        // the NAME start tag, and next consumes it.
        assertTrue(s.skip(ElementFactory.createXMLName("http://www.openuri.org", "NAME")));
        assertEquals("<NAME>", s.next().toString());
        // Name and type together stop at the end tag of the next ID, which belongs to the second
        // row.
        assertTrue(s.skip(ElementFactory.createXMLName("http://www.openuri.org", "ID"), XMLEvent.END_ELEMENT));
        assertEquals("</ID>", s.next().toString());
        // A name with no namespace never matches, so the skip runs to the end and leaves the
        // stream exhausted.
        assertFalse(s.skip(ElementFactory.createXMLName(null, "ID")));
        assertFalse(s.hasNext());
    }

    @Test
    void skipElementPassesTheWholeElement() throws Exception {
        ResultSetXMLInputStream s = stream("SELECT ID FROM CUSTOMER WHERE ID < 3 ORDER BY ID");
        s.next();
        s.next();
        // After the first two events, skipElement passes the first row whole, so the next event
        // opens the second row; inside that row it passes the ID element, leaving the row's end
        // tag.
        s.skipElement();
        assertEquals("<Row>", s.next().toString());
        assertEquals("<ID>", s.next().toString());
        s.skipElement();
        assertEquals("</Row>", s.next().toString());
    }

    @Test
    void subStreamReadsOneRow() throws Exception {
        ResultSetXMLInputStream s = stream("SELECT ID FROM CUSTOMER ORDER BY ID");
        s.next();
        s.next();
        // The sub-stream yields just the first row's events. Afterwards the parent stream
        // continues with the next row.
        XMLInputStream sub = s.getSubStream();
        StringBuilder row = new StringBuilder();
        while (sub.hasNext()) {
            row.append(sub.next());
        }
        assertEquals("<Row><ID>1</ID></Row>", row.toString());
        assertEquals("<Row>", s.next().toString());
        sub.close();
    }

    @Test
    void rowErrorIsRaised() throws Exception {
        try (Connection lazy = DriverManager.getConnection("jdbc:h2:mem:;LAZY_QUERY_EXECUTION=TRUE")) {
            // Lazy execution makes the division by zero at X = 2 happen while rows are fetched
            // rather than in executeQuery, so the error has to come out of the stream.
            ResultSetXMLInputStream s = new ResultSetXMLInputStream(lazy.createStatement().executeQuery("SELECT 1 / (2 - X) FROM SYSTEM_RANGE(1, 3)"));
            assertThrows(XMLStreamException.class, () -> {
                while (s.hasNext()) {
                    s.next();
                }
            });
        }
    }

    @Test
    void queueGrowsAfterWrapping() {
        // With capacity 4, three adds and two removes move the head forward. The next four adds
        // wrap past the end and go over capacity, forcing growth, and all seven events must still
        // come out in insertion order.
        ResultSetXMLInputStream._ArrayFifo fifo = new ResultSetXMLInputStream._ArrayFifo(4);
        List<XMLEvent> events = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            events.add(ElementFactory.createCharacterData("e" + i));
        }
        List<XMLEvent> read = new ArrayList<>();
        fifo.add(events.get(0));
        fifo.add(events.get(1));
        fifo.add(events.get(2));
        read.add(fifo.removeFirst());
        read.add(fifo.removeFirst());
        for (int i = 3; i < 7; i++) {
            fifo.add(events.get(i));
        }
        while (!fifo.isEmpty()) {
            read.add(fifo.removeFirst());
        }
        assertEquals(events, read);
    }
}
