/*
 * Implements Customers by sending every call through one helper. The helper finds the interface
 * method by name, takes the control implementation from ensureControl, and brackets the call with
 * preInvoke and postInvoke. postInvoke sits in a finally block, so it sees both the return value
 * and any throwable. Errors, runtime exceptions and SQLException pass through unchanged. Any other
 * checked exception is wrapped in UndeclaredThrowableException, so callers only ever see the types
 * the interface declares.
 */
package com.example;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.bean.Extensible;

import com.bea.control.DatabaseFilter;
import com.bea.control.JdbcControlBean;

import weblogic.xml.stream.XMLInputStream;

/**
 * The bean that the controls framework's build generates for Customers: each method runs through
 * the bound implementation between preInvoke and postInvoke.
 */
public class CustomersBean extends JdbcControlBean implements Customers {

    public CustomersBean() {
        super(null, null, null, Customers.class);
    }

    private Object invoke(String name, Object... args) throws SQLException {
        Method method = null;
        // Methods are matched by name alone, so each name string below must equal an interface
        // method's name exactly; with no match, method stays null and is still passed on.
        for (Method m : Customers.class.getMethods()) {
            if (m.getName().equals(name)) {
                method = m;
            }
        }
        Object rv = null;
        Throwable thrown = null;
        // The control is fetched before the try block, so a failure here skips both preInvoke and
        // postInvoke.
        final Extensible target = (Extensible) ensureControl();
        try {
            preInvoke(method, args);
            rv = target.invoke(method, args);
        }
        catch (Throwable t) {
            // The throwable is kept so that postInvoke, in the finally block, is told how the call
            // ended; rv is then still null.
            thrown = t;
            if (t instanceof Error) {
                throw (Error) t;
            }
            else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            else if (t instanceof SQLException) {
                throw (SQLException) t;
            }
            // Only checked exceptions that the interface does not declare reach this line, and
            // wrapping them keeps them legal to throw from methods declaring only SQLException.
            throw new UndeclaredThrowableException(t);
        }
        finally {
            postInvoke(method, args, rv, thrown);
        }
        return rv;
    }

    public void createTable() throws SQLException {
        invoke("createTable");
    }

    public int addCustomer(int id, String name, String city) throws SQLException {
        // The Object result is cast to Integer and unboxed, so a null result would end in a
        // NullPointerException here rather than a zero.
        return (Integer) invoke("addCustomer", id, name, city);
    }

    public RowSet getCustomers() throws SQLException {
        return (RowSet) invoke("getCustomers");
    }

    public XMLInputStream getCustomersXml() throws SQLException {
        return (XMLInputStream) invoke("getCustomersXml");
    }

    public Customer getCustomer(int id) throws SQLException {
        return (Customer) invoke("getCustomer", id);
    }

    public int countCustomers() throws SQLException {
        return (Integer) invoke("countCustomers");
    }

    public RowSet findCustomers(DatabaseFilter filter) throws SQLException {
        return (RowSet) invoke("findCustomers", filter);
    }

    public void insertCustomers(RowSet rows) throws SQLException {
        invoke("insertCustomers", rows);
    }

    public void updateCustomers(RowSet rows) throws SQLException {
        invoke("updateCustomers", rows);
    }

    public void deleteCustomers(RowSet rows) throws SQLException {
        invoke("deleteCustomers", rows);
    }

    public RowSet newCustomer() throws SQLException {
        return (RowSet) invoke("newCustomer");
    }
}
