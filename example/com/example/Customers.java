/*
 * Declares, through annotations only, each database job the JDBC control runs against a CUSTOMER
 * table in an in-memory H2 database. The jobs are creating the table, inserting a row, and
 * querying into a rowset, an XML stream, an object or a count. Others apply a filter, write a
 * rowset's changes by command type and hand out an empty template row. CustomersBean carries every
 * call to the control implementation, which reads these annotations. The bean must call
 * createTable once before the other methods, since each of them uses the table.
 */
package com.example;

import java.sql.SQLException;

import javax.sql.RowSet;

import com.bea.control.DatabaseFilter;
import com.bea.control.JdbcControl;

import weblogic.xml.stream.XMLInputStream;

/**
 * An extension of the JDBC control, as a user of the library writes one: an H2 database in memory
 * that lives as long as the JVM.
 */
@JdbcControl.ConnectionDriver(databaseDriverClass = "org.h2.Driver", databaseURL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
public interface Customers extends JdbcControl {
    /**
     * One schema is shared by the rowset, XML and template methods: a Customers element of
     * repeated Customer rows with ID, NAME and a nillable CITY. Because it is shared, the rowset
     * metadata and the XML root of these methods carry the same names and namespace.
     */
    String SCHEMA = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='http://example.com/customers'>"
        + "<xsd:element name='Customers'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='Customer' minOccurs='0' maxOccurs='unbounded'><xsd:complexType><xsd:sequence>"
        + "<xsd:element name='ID' type='xsd:int'/><xsd:element name='NAME' type='xsd:string'/>"
        + "<xsd:element name='CITY' type='xsd:string' nillable='true'/>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence></xsd:complexType></xsd:element></xsd:schema>";

    /**
     * The default row mapper fills this class by matching each column label to a public field
     * name, ignoring case, so the columns ID, NAME and CITY land in id, name and city.
     */
    class Customer {
        public int id;
        public String name;
        public String city;

        public String toString() {
            return id + " " + name + " " + city;
        }
    }

    @SQL(statement = "CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, CITY VARCHAR(40))")
    void createTable() throws SQLException;

    @SQL(statement = "INSERT INTO CUSTOMER VALUES ({id}, {name}, {city})")
    int addCustomer(int id, String name, String city) throws SQLException;

    /**
     * With maxRows = 4, the five rows the example inserts come back as IDs 1 to 4 only.
     */
    @SQL(statement = "SELECT * FROM CUSTOMER ORDER BY ID", maxRows = 4)
    @SQLRowSet(rowsetName = "Customers", rowsetSchema = SCHEMA)
    RowSet getCustomers() throws SQLException;

    @SQL(statement = "SELECT * FROM CUSTOMER ORDER BY ID")
    @SQLRowSet(rowsetSchema = SCHEMA)
    XMLInputStream getCustomersXml() throws SQLException;

    @SQL(statement = "SELECT * FROM CUSTOMER WHERE ID = {id}")
    Customer getCustomer(int id) throws SQLException;

    @SQL(statement = "SELECT COUNT(*) FROM CUSTOMER")
    int countCustomers() throws SQLException;

    /**
     * Each {sql: ...} splices the filter's generated fragment into the statement text, while the
     * fragment's values stay bound parameters.
     */
    @SQL(statement = "SELECT * FROM CUSTOMER {sql: filter.whereClause} {sql: filter.orderByClause}")
    @SQLRowSet(rowsetSchema = SCHEMA)
    RowSet findCustomers(DatabaseFilter filter) throws SQLException;

    /**
     * These methods have no SQL statement; the command type alone decides which kind of rowset
     * change they write, and the tests expect a refusal when the rowset holds another kind.
     */
    @SQLRowSet(commandType = CommandType.INSERT)
    void insertCustomers(RowSet rows) throws SQLException;

    @SQLRowSet(commandType = CommandType.UPDATE)
    void updateCustomers(RowSet rows) throws SQLException;

    @SQLRowSet(commandType = CommandType.DELETE)
    void deleteCustomers(RowSet rows) throws SQLException;

    @SQLRowSet(commandType = CommandType.TEMPLATE_ROW, rowsetSchema = SCHEMA)
    RowSet newCustomer() throws SQLException;
}
