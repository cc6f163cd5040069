package com.example;

import java.sql.SQLException;
import java.sql.Statement;

/** A Customers bean over a fresh CUSTOMER table of five rows. */
public class Fixture {

    public static CustomersBean customers() throws SQLException {
        CustomersBean customers = new CustomersBean();
        try (Statement s = customers.getConnection().createStatement()) {
            s.execute("DROP TABLE IF EXISTS CUSTOMER");
        }
        customers.createTable();
        customers.addCustomer(1, "Anna", "Oslo");
        customers.addCustomer(2, "Bjorn", "Bergen");
        customers.addCustomer(3, "Carl", "Oslo");
        customers.addCustomer(4, "Dina", null);
        customers.addCustomer(5, "Erik", "Oslo");
        return customers;
    }
}
