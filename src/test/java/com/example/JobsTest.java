/*
 * Runs one test per job of the library through the Customers extension and its generated bean,
 * each on a table rebuilt with five rows. Rowset, XML, object and count queries check the names
 * and namespace taken from the shared schema. The tests that save changes, run command-type
 * methods or insert a template row each run twice. One pass uses the bean's driver connection, the
 * other a bean that finds the same database through a data source from a naming context. Other
 * tests feed any result set to the XML stream and check the bean's implementation choice, BeanInfo
 * and XMLEncoder round trip.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.system.jdbc.JdbcControlImplInitializer;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.bea.control.DatabaseFilter;
import com.bea.control.JdbcControl;
import com.bea.control.JdbcControlBean;
import com.bea.control.JdbcControlBeanBeanInfo;
import com.bea.wlw.runtime.core.control.internal.JdbcControlImpl;
import com.bea.wlw.runtime.core.control.internal.ResultSetXMLInputStream;

import weblogic.jdbc.rowset.CachedRowSetMetaData;
import weblogic.jdbc.rowset.OptimisticConflictException;
import weblogic.xml.stream.XMLInputStream;

/** One test for each job of the library, through the Customers extension and its bean. */
class JobsTest {

    static List<Integer> ids(RowSet rows) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // The cursor is reset first, so the helper also works on rowsets whose cursor a test has
        // moved.
        rows.beforeFirst();
        while (rows.next()) {
            ids.add(rows.getInt("ID"));
        }
        return ids;
    }

    static String document(XMLInputStream xml) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (xml.hasNext()) {
            sb.append(xml.next());
        }
        return sb.toString();
    }

    @Test
    void queryToRowSet() throws Exception {
        RowSet rows = Main.customers().getCustomers();
        // maxRows 4 leaves IDs 1 to 4. The rowset name comes from the annotation, and the row name
        // and namespace come from the schema.
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(rows));
        CachedRowSetMetaData md = (CachedRowSetMetaData) rows.getMetaData();
        assertEquals("Customers", md.getRowSetName());
        assertEquals("Customer", md.getRowName());
        assertEquals("http://example.com/customers", md.getDefaultNamespace());
    }

    @Test
    void queryToXml() throws Exception {
        String xml = document(Main.customers().getCustomersXml());
        // The row with no city must produce an element marked xsi:nil rather than an empty string.
        assertTrue(xml.startsWith("<Customers xmlns=\"http://example.com/customers\" xmlns:xsi="), xml);
        assertTrue(xml.contains("<Customer><ID>4</ID><NAME>Dina</NAME><CITY xsi:nil=\"true\"></CITY></Customer>"), xml);
        assertTrue(xml.endsWith("<CITY>Oslo</CITY></Customer></Customers>"), xml);
    }

    @Test
    void queryToObjects() throws Exception {
        CustomersBean customers = Main.customers();
        Customers.Customer c = customers.getCustomer(3);
        assertEquals("3 Carl Oslo", c.toString());
        // An ID with no row maps to null instead of throwing. The count query is not capped, so it
        // sees all five rows.
        assertNull(customers.getCustomer(9));
        assertEquals(5, customers.countCustomers());
    }

    @Test
    void filterAndSort() throws Exception {
        DatabaseFilter filter = new DatabaseFilter();
        // unknown columns are dropped only when the method's schema reaches the filter
        filter.parseQueryString("city=Oslo&bogus=1&_sort=-name");
        // Three rows match the city, and descending name order gives IDs 5, 3, 1.
        assertEquals(Arrays.asList(5, 3, 1), ids(Main.customers().findCustomers(filter)));
    }

    /** A naming context whose every lookup answers a data source of the example's database. */
    public static class ExampleContextFactory extends JdbcControl.JndiContextFactory {
        /**
         * The proxy answers every Context method with the same data source, so any JNDI name
         * resolves to the example's in-memory database.
         */
        public Context getContext() {
            JdbcDataSource ds = new JdbcDataSource();
            ds.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, (p, m, a) -> ds);
        }
    }

    /** The example's bean on a fresh table; with dataSource, a bean that reaches it through a data source. */
    static CustomersBean customers(boolean dataSource) throws Exception {
        // The example's table is rebuilt first in both cases, so the data-source bean also starts
        // from five rows.
        CustomersBean customers = Main.customers();
        if (dataSource) {
            customers = new CustomersBean();
            // Setting the data-source properties at run time replaces the driver URL of the
            // interface annotation, which is how the second pass reaches the same database another
            // way.
            customers.setControlProperty(new PropertyKey(JdbcControl.ConnectionDataSource.class, "jndiName"), "jdbc/example");
            customers.setControlProperty(new PropertyKey(JdbcControl.ConnectionDataSource.class, "jndiContextFactory"),
                ExampleContextFactory.class);
        }
        return customers;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void saveChanges(boolean dataSource) throws Exception {
        CustomersBean customers = customers(dataSource);
        RowSet rows = customers.getCustomers();
        // An edit and a delete go through one acceptChanges call, and both must reach the table.
        rows.absolute(1);
        rows.updateString("CITY", "Tromso");
        rows.updateRow();
        rows.absolute(2);
        rows.deleteRow();
        customers.acceptChanges(rows);
        assertEquals("1 Anna Tromso", customers.getCustomer(1).toString());
        assertNull(customers.getCustomer(2));

        rows = customers.getCustomers();
        // Another statement changes the first row after the rowset read it. The later edit to that
        // row then fails the optimistic check with OptimisticConflictException, even though a
        // different column was changed.
        try (Statement s = customers.getConnection().createStatement()) {
            s.executeUpdate("UPDATE CUSTOMER SET NAME = 'Ann' WHERE ID = 1");
        }
        rows.absolute(1);
        rows.updateString("CITY", "Bodo");
        rows.updateRow();
        RowSet changed = rows;
        assertThrows(OptimisticConflictException.class, () -> customers.acceptChanges(changed));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void commandTypeMethods(boolean dataSource) throws Exception {
        CustomersBean customers = customers(dataSource);
        RowSet rows = customers.getCustomers();
        rows.moveToInsertRow();
        rows.updateInt("ID", 6);
        rows.updateString("NAME", "Frida");
        rows.updateNull("CITY");
        rows.insertRow();
        rows.moveToCurrentRow();
        // UPDATE refuses a rowset that holds an insertion and writes nothing, which the null
        // lookup confirms; INSERT then writes the row with its null city.
        ControlException refused = assertThrows(ControlException.class, () -> customers.updateCustomers(rows));
        assertEquals("The rowset holds a kind of change that the command does not allow.", refused.getMessage());
        assertNull(customers.getCustomer(6));
        customers.insertCustomers(rows);
        assertEquals("6 Frida null", customers.getCustomer(6).toString());

        RowSet again = customers.getCustomers();
        // The third row is deleted in the rowset and written with the DELETE command.
        again.absolute(3);
        again.deleteRow();
        customers.deleteCustomers(again);
        assertNull(customers.getCustomer(3));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void templateRow(boolean dataSource) throws Exception {
        CustomersBean customers = customers(dataSource);
        RowSet template = customers.newCustomer();
        // The template's three columns come from the schema, since no query ran.
        assertEquals(3, template.getMetaData().getColumnCount());
        template.updateInt("ID", 7);
        template.updateString("NAME", "Gro");
        // CITY is never set on the template, so the stored row has a null city.
        template.insertRow();
        template.moveToCurrentRow();
        ((CachedRowSet) template).setTableName("CUSTOMER");
        customers.acceptChanges(template);
        assertEquals("7 Gro null", customers.getCustomer(7).toString());
    }

    @Test
    void anyResultSetAsXml() throws Exception {
        Statement s = Main.customers().getConnection().createStatement();
        // With no names given, the stream uses RowSet and Row elements, a default namespace and a
        // schemaLocation.
        String defaults = document(new ResultSetXMLInputStream(s.executeQuery("SELECT ID FROM CUSTOMER WHERE ID = 1")));
        assertEquals("<RowSet xmlns=\"http://www.openuri.org\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.openuri.org/RowSet.xsd\"><Row><ID>1</ID></Row></RowSet>", defaults);
        // Naming the row item gives an itemset root, and the empty namespace and location strings
        // leave both attributes out.
        String named = document(new ResultSetXMLInputStream(s.executeQuery("SELECT ID FROM CUSTOMER WHERE ID = 1"), "item", null, "", ""));
        assertTrue(named.startsWith("<itemset xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><item><ID>1</ID>"), named);

        ResultSet rs = s.executeQuery("SELECT ID FROM CUSTOMER WHERE ID = 1");
        // Metadata taken from a control rowset gives the raw result set the schema's element names
        // and namespace.
        assertTrue(document(new ResultSetXMLInputStream(rs, (CachedRowSetMetaData) Main.customers().getCustomers().getMetaData()))
            .startsWith("<Customers xmlns=\"http://example.com/customers\" xmlns:xsi="));

        // A compiled schema type works too: the root and row names come from its document type.
        SchemaTypeSystem sts = XmlBeans.compileXsd(new XmlObject[] {XmlObject.Factory.parse(Customers.SCHEMA)},
            XmlBeans.getBuiltinTypeSystem(), null);
        String typed = document(new ResultSetXMLInputStream(s.executeQuery("SELECT ID FROM CUSTOMER WHERE ID = 1"), sts.documentTypes()[0]));
        assertTrue(typed.startsWith("<Customers xmlns=\"http://example.com/customers\" xmlns:xsi="), typed);
        assertTrue(typed.endsWith("<Customer><ID>1</ID></Customer></Customers>"), typed);
    }

    public static class RecordingImpl extends JdbcControlImpl {
        /**
         * The last method is kept in a static field because the bean creates the implementation
         * instance itself, out of the test's reach.
         */
        static Method invoked;

        public Object invoke(Method method, Object[] args) throws Throwable {
            invoked = method;
            return super.invoke(method, args);
        }
    }

    public static class RecordingImplInitializer extends JdbcControlImplInitializer {
    }

    @Test
    void beanProperties() throws Exception {
        CustomersBean customers = new CustomersBean();
        // A bean that has run nothing reports command type NONE.
        assertEquals(JdbcControl.CommandType.NONE, customers.getCommandType());
        // The implementation class is chosen by name, so the next call runs through RecordingImpl,
        // which records it.
        customers.setControlImplementation(RecordingImpl.class.getName());
        customers.countCustomers();
        assertEquals("countCustomers", RecordingImpl.invoked.getName());
    }

    @Test
    void beanDescriptionAndPersistence() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(JdbcControlBean.class);
        MethodDescriptor accept = Arrays.stream(info.getMethodDescriptors())
            .filter(md -> md.getName().equals("acceptChanges")).findFirst().get();
        // The BeanInfo gives acceptChanges a parameter named r.
        assertEquals("r", accept.getParameterDescriptors()[0].getName());
        PropertyDescriptor[] own = new JdbcControlBeanBeanInfo().getPropertyDescriptors();
        // The first five property descriptors come in this order, and none of the descriptors may
        // be null.
        assertEquals(Arrays.asList("controlImplementation", "rowsetSchemas", "commandType", "rowsetName", "rowsetSchema"),
            Arrays.stream(own).limit(5).map(PropertyDescriptor::getName).toList());
        assertTrue(Arrays.stream(own).allMatch(pd -> null != pd));

        // A bean with only its rowset name set is written with XMLEncoder and read back, and the
        // name must survive the round trip.
        JdbcControlBean bean = new JdbcControlBean();
        bean.setRowsetName("Customers");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(bean);
        }
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals("Customers", ((JdbcControlBean) decoder.readObject()).getRowsetName());
        }
    }
}
