/*
 * Tests the checks the control implementation makes on a method before running it, and where it
 * looks for a rowset schema. Probe declares methods a user could get wrong, and methods that name
 * a rowset with or without their own schema. ProbeBean runs a Probe method through the Customers
 * bean's control by calling preInvoke and the implementation directly, without postInvoke. It can
 * also read the cached result-set metadata for a Probe method. Other tests cover a command refused
 * for the wrong kind of change and acceptChanges failing with a plain SQLException.
 */
package com.bea.wlw.runtime.core.control.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.Extensible;
import org.junit.jupiter.api.Test;

import com.bea.control.JdbcControl;
import com.bea.control.JdbcControl.CommandType;
import com.example.Customers;
import com.example.CustomersBean;
import com.example.Main;

import weblogic.jdbc.rowset.OptimisticConflictException;
import weblogic.xml.stream.XMLInputStream;

class JdbcControlImplTest {
    /**
     * This schema's namespace differs from the control's, so a test can tell which schema supplied
     * the metadata.
     */
    static final String METHOD_SCHEMA = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:method'>"
        + "<xsd:element name='Customers'/></xsd:schema>";

    /** Methods a user may declare wrongly, and ones that name a rowset of the control's schema. */
    interface Probe {
        @JdbcControl.SQLRowSet(commandType = CommandType.UPDATE)
        void updateTwo(RowSet a, RowSet b);

        @JdbcControl.SQLRowSet(commandType = CommandType.TEMPLATE_ROW)
        RowSet templateWithoutSchema();

        @JdbcControl.SQLRowSet(commandType = CommandType.TEMPLATE_ROW, rowsetSchema = Customers.SCHEMA)
        XMLInputStream templateAsXml();

        @JdbcControl.SQLRowSet(rowsetName = "Customers", rowsetSchema = METHOD_SCHEMA)
        RowSet ownSchema();

        @JdbcControl.SQLRowSet(rowsetName = "Customers")
        RowSet controlSchema();

        @JdbcControl.SQLRowSet
        RowSet noRowsetName();

        @JdbcControl.SQLRowSet(rowsetName = "Customers")
        RowSet remembered();
    }

    /**
     * Extending CustomersBean gives the probe the example's connection settings while calling
     * methods the Customers interface does not declare.
     */
    static class ProbeBean extends CustomersBean {
        static Method method(String name) {
            return Arrays.stream(Probe.class.getMethods()).filter(p -> p.getName().equals(name)).findFirst().get();
        }

        Object call(String name, Object... args) throws Throwable {
            Method m = method(name);
            preInvoke(m, args);
            // Only preInvoke runs before the implementation, so each check surfaces as the
            // exception thrown from this call.
            return ((Extensible) ensureControl()).invoke(m, args);
        }

        String namespace(String name) throws Exception {
            ensureControl();
            // ensureControl runs first so the bean context exists before the metadata cache is
            // asked; a null answer means no schema was found for the method.
            var md = ResultSetMetaDataCache.getResultSetMetaData(getControlBeanContext(), method(name));
            return null == md ? null : md.getDefaultNamespace();
        }
    }

    @Test
    void commandsRejectOtherChangesAndArgumentCounts() throws Throwable {
        CustomersBean customers = Main.customers();
        RowSet rows = customers.getCustomers();
        // Deleting the second row and passing the rowset to an UPDATE command is refused, and the
        // assertion after it shows the row is still in the table.
        rows.absolute(2);
        rows.deleteRow();
        ControlException e = assertThrows(ControlException.class, () -> customers.updateCustomers(rows));
        assertEquals("The rowset holds a kind of change that the command does not allow.", e.getMessage());
        assertEquals("2 Bjorn Bergen", customers.getCustomer(2).toString());

        ProbeBean probe = new ProbeBean();
        // An UPDATE command must take exactly one argument, the rowset; passing two is refused
        // with a message naming the method and the command.
        e = assertThrows(ControlException.class, () -> probe.call("updateTwo", rows, rows));
        assertEquals("Method updateTwo: a UPDATE command takes exactly one argument, the rowset holding the changes.", e.getMessage());
    }

    @Test
    void templateRowNeedsSchemaAndRowSet() {
        ProbeBean probe = new ProbeBean();
        // A TEMPLATE_ROW method is refused when it has no rowsetSchema, and also when it returns
        // anything but RowSet.
        ControlException e = assertThrows(ControlException.class, () -> probe.call("templateWithoutSchema"));
        assertEquals("Method templateWithoutSchema: a TEMPLATE_ROW method needs an XML Schema (rowsetSchema).", e.getMessage());
        e = assertThrows(ControlException.class, () -> probe.call("templateAsXml"));
        assertEquals("Method templateAsXml: a TEMPLATE_ROW method must return javax.sql.RowSet.", e.getMessage());
    }

    @Test
    void schemaOfTheMethodThenOfTheControl() throws Exception {
        ProbeBean probe = new ProbeBean();
        // The first lookup finds no schema. The null is kept for this method even after the
        // control's schemas are set, so the answer is fixed at the first lookup.
        assertNull(probe.namespace("remembered"));
        probe.setRowsetSchemas(Customers.SCHEMA);
        assertNull(probe.namespace("remembered"));
        // The method's own schema wins. Without one, the rowset name is looked up in the control's
        // schemas. With no rowset name at all, there is no metadata.
        assertEquals("urn:method", probe.namespace("ownSchema"));
        assertEquals("http://example.com/customers", probe.namespace("controlSchema"));
        assertNull(probe.namespace("noRowsetName"));
    }

    @Test
    void acceptChangesPassesSqlExceptionsUnwrapped() throws Exception {
        CustomersBean customers = Main.customers();
        RowSet rows = customers.getCustomers();
        // Moving to the insert row without inserting anything makes acceptChanges fail. The
        // failure must arrive as a plain SQLException, not an optimistic conflict.
        rows.moveToInsertRow();
        SQLException e = assertThrows(SQLException.class, () -> customers.acceptChanges(rows));
        assertFalse(e instanceof OptimisticConflictException);
    }
}
