// Stand-in for the cached rowset API's metadata: own code written from its callers. Besides the
// columns it holds the names that a rowset is written out under in XML, which an XML Schema sets.
package weblogic.jdbc.rowset;

import static java.util.Map.entry;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.RowSetMetaDataImpl;

import weblogic.xml.stream.XMLEvent;
import weblogic.xml.stream.XMLInputStream;
import weblogic.xml.stream.XMLName;
import weblogic.xml.stream.XMLStreamException;
import weblogic.xml.stream.events.StartElementEvent;

public class CachedRowSetMetaData extends RowSetMetaDataImpl implements WLRowSetMetaData {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final Map<String, Integer> SQL_TYPES = Map.ofEntries(entry("string", Types.VARCHAR),
        entry("int", Types.INTEGER), entry("integer", Types.INTEGER), entry("long", Types.BIGINT),
        entry("short", Types.SMALLINT), entry("decimal", Types.DECIMAL), entry("double", Types.DOUBLE),
        entry("float", Types.REAL), entry("boolean", Types.BOOLEAN), entry("date", Types.DATE),
        entry("dateTime", Types.TIMESTAMP), entry("time", Types.TIME), entry("base64Binary", Types.VARBINARY));

    private String rowSetName;
    private String rowName;
    private String defaultNamespace;

    public CachedRowSetMetaData() {
    }

    public void setRowSetName(String name) {
        rowSetName = name;
    }

    public String getRowSetName() {
        return null == rowSetName ? "RowSet" : rowSetName;
    }

    public String getRowName() {
        return null == rowName ? "Row" : rowName;
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    public String getXMLSchemaLocation() {
        return null;
    }

    /**
     * Reads a schema that describes a rowset: the top-level element named as the rowset (the first
     * one when no name was set), the element repeated inside it for the row, and the row's child
     * elements for the columns. The columns are taken only while this metadata has none.
     */
    public void loadXMLSchema(XMLInputStream in) throws XMLStreamException, SQLException {
        List<StartElementEvent> columns = new ArrayList<>();
        int depth = 0;
        boolean found = false;
        boolean inside = false;
        while (in.hasNext()) {
            XMLEvent e = in.next();
            XMLName n = e.getName();
            if (null == n || !XSD.equals(n.getNamespaceUri())) {
                continue;
            }
            if (XMLEvent.START_ELEMENT == e.getType() && "schema".equals(n.getLocalName())) {
                defaultNamespace = ((StartElementEvent) e).getAttributeValue("targetNamespace");
            }
            else if (XMLEvent.START_ELEMENT == e.getType() && "element".equals(n.getLocalName())) {
                StartElementEvent start = (StartElementEvent) e;
                String name = start.getAttributeValue("name");
                if (1 == ++depth && !found && (null == rowSetName || rowSetName.equals(name))) {
                    found = inside = true;
                    rowSetName = name;
                }
                else if (2 == depth && inside) {
                    rowName = name;
                }
                else if (3 == depth && inside) {
                    columns.add(start);
                }
            }
            else if (XMLEvent.END_ELEMENT == e.getType() && "element".equals(n.getLocalName()) && 0 == --depth) {
                inside = false;
            }
        }
        if (0 != getColumnCount() || columns.isEmpty()) {
            return;
        }
        setColumnCount(columns.size());
        for (int i = 1; i <= columns.size(); i++) {
            StartElementEvent column = columns.get(i - 1);
            String type = column.getAttributeValue("type");
            setColumnName(i, column.getAttributeValue("name"));
            setColumnLabel(i, column.getAttributeValue("name"));
            setColumnType(i, null == type ? Types.VARCHAR : SQL_TYPES.getOrDefault(type.substring(type.indexOf(':') + 1), Types.VARCHAR));
            boolean nullable = "true".equals(column.getAttributeValue("nillable")) || "0".equals(column.getAttributeValue("minOccurs"));
            setNullable(i, nullable ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls);
        }
    }
}
