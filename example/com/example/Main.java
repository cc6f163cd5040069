/*
 * Builds a fresh five-row CUSTOMER table through the bean, then runs each job in turn and prints
 * what came back. The jobs are a capped rowset, the XML document, a mapped object, a count and a
 * filtered query. Then comes an edited row saved with acceptChanges, and an inserted row that the
 * UPDATE command refuses and the INSERT command writes. A template row is saved after its table is
 * named. Last, the bean's method and property descriptors and its XMLEncoder form are printed.
 * Every step works on the same in-memory table, so later output depends on the rows earlier steps
 * wrote.
 */
package com.example;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;

import org.apache.beehive.controls.api.ControlException;

import com.bea.control.DatabaseFilter;
import com.bea.control.JdbcControl;
import com.bea.control.JdbcControlBean;

import weblogic.jdbc.rowset.WLRowSetMetaData;
import weblogic.xml.stream.XMLInputStream;

/**
 * Runs each job of the JDBC control through the Customers extension and prints what came back.
 * The first argument is the query string of the filter.
 */
public class Main {

    /** A Customers bean over a new CUSTOMER table of five rows. */
    public static CustomersBean customers() throws SQLException {
        CustomersBean customers = new CustomersBean();
        // The database outlives each bean because of DB_CLOSE_DELAY=-1. Dropping the table first
        // lets this method run many times in one JVM, as the tests do, without CREATE TABLE
        // failing.
        try (Statement s = customers.getConnection().createStatement()) {
            s.execute("DROP TABLE IF EXISTS CUSTOMER");
        }
        customers.createTable();
        customers.addCustomer(1, "Anna", "Oslo");
        customers.addCustomer(2, "Bjorn", "Bergen");
        customers.addCustomer(3, "Carl", "Oslo");
        // Row 4 has no city, which is the case the nillable CITY element and the xsi:nil output
        // exist for.
        customers.addCustomer(4, "Dina", null);
        customers.addCustomer(5, "Erik", "Oslo");
        return customers;
    }

    public static void main(String[] args) throws Exception {
        CustomersBean customers = customers();

        RowSet rows = customers.getCustomers();
        // The rowset name comes from the getCustomers annotation through the WebLogic rowset
        // metadata; with maxRows 4 the listing stops at ID 4.
        System.out.println("Rowset " + ((WLRowSetMetaData) rows.getMetaData()).getRowSetName() + " (maxRows 4):");
        print(rows);

        System.out.println("XML:");
        XMLInputStream xml = customers.getCustomersXml();
        StringBuilder document = new StringBuilder();
        // Each event's toString is appended in order, so the start and end tags and character data
        // rebuild the document as text.
        while (xml.hasNext()) {
            document.append(xml.next());
        }
        xml.close();
        System.out.println(document);

        System.out.println("Object: " + customers.getCustomer(2));
        System.out.println("Count: " + customers.countCustomers());

        DatabaseFilter filter = new DatabaseFilter();
        // The default query compares CITY for equality and sorts by NAME, with the leading minus
        // making the sort descending.
        String query = args.length > 0 ? args[0] : "city=Oslo&_sort=-name";
        filter.parseQueryString(query);
        System.out.println("Filter " + query + ": " + filter.getWhereClause() + " " + filter.getOrderByClause());
        print(customers.findCustomers(filter));

        rows = customers.getCustomers();
        // The cursor goes to the first row, and updateRow records the edit in the rowset only;
        // acceptChanges is what writes it to the table.
        rows.absolute(1);
        rows.updateString("CITY", "Tromso");
        rows.updateRow();
        customers.acceptChanges(rows);
        System.out.println("Saved and read back: " + customers.getCustomer(1));

        rows = customers.getCustomers();
        // The new row is built on the insert row and committed to the rowset with insertRow;
        // moveToCurrentRow leaves the insert row so the rowset is back on a real row.
        rows.moveToInsertRow();
        rows.updateInt("ID", 6);
        rows.updateString("NAME", "Frida");
        rows.updateNull("CITY");
        rows.insertRow();
        rows.moveToCurrentRow();
        try {
            // The rowset now holds an insertion, which an UPDATE command does not allow, so the
            // control throws ControlException and writes nothing; the INSERT command below then
            // writes row 6.
            customers.updateCustomers(rows);
        }
        catch (ControlException e) {
            System.out.println("UPDATE refused: " + e.getMessage());
        }
        customers.insertCustomers(rows);
        System.out.println("INSERT wrote: " + customers.getCustomer(6));

        RowSet template = customers.newCustomer();
        template.updateInt("ID", 7);
        template.updateString("NAME", "Gro");
        template.updateString("CITY", "Bodo");
        template.insertRow();
        template.moveToCurrentRow();
        ((CachedRowSet) template).setTableName("CUSTOMER");
        customers.acceptChanges(template);
        System.out.println("Template row inserted: " + customers.getCustomer(7) + "; count " + customers.countCustomers());

        System.out.println("Bean properties: commandType " + customers.getCommandType() + ", controlImplementation \"" + customers.getControlImplementation() + "\"");
        BeanInfo info = Introspector.getBeanInfo(JdbcControlBean.class);
        for (MethodDescriptor md : info.getMethodDescriptors()) {
            // Only methods whose declaring class name contains JdbcControl are listed, which
            // leaves out those inherited from Object and the controls framework.
            if (md.getMethod().getDeclaringClass().getName().contains("JdbcControl")) {
                System.out.print("Method " + md.getName() + "(");
                // getParameterDescriptors may return null when the BeanInfo names no parameters,
                // so an empty array stands in to keep the loop simple.
                for (ParameterDescriptor pd : null == md.getParameterDescriptors() ? new ParameterDescriptor[0] : md.getParameterDescriptors()) {
                    System.out.print(pd.getName());
                }
                System.out.println(")");
            }
        }
        System.out.print("Properties:");
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            System.out.print(" " + pd.getName());
        }
        System.out.println();
        // A bare bean with two properties set is encoded, so the printed XML shows just the
        // properties that differ from a new bean.
        JdbcControlBean bean = new JdbcControlBean();
        bean.setRowsetName("Customers");
        bean.setCommandType(JdbcControl.CommandType.GRID);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(bean);
        }
        System.out.println(out);
    }

    private static void print(RowSet rows) throws SQLException {
        // The cursor is reset before reading, because callers pass rowsets whose cursor other
        // steps have already moved.
        rows.beforeFirst();
        while (rows.next()) {
            System.out.println("  " + rows.getInt("ID") + " " + rows.getString("NAME") + " " + rows.getString("CITY"));
        }
    }
}
