package com.bea.wlw.runtime.core.control.internal;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.system.jdbc.JdbcControl;
import org.apache.beehive.controls.system.jdbc.ResultSetMapper;

import weblogic.jdbc.rowset.CachedRowSetMetaData;
import weblogic.jdbc.rowset.RowSetFactory;
import weblogic.jdbc.rowset.WLCachedRowSet;
import weblogic.xml.stream.XMLInputStream;
import weblogic.xml.stream.XMLInputStreamFactory;

public class WLRowSetResultSetMapper extends ResultSetMapper {
    
    // Shared RowSetFactory instance.
    static final RowSetFactory _rowsetFactory;
    
    static {
    	_rowsetFactory = RowSetFactory.newInstance();
    }
    
    /**
     * Maps a JDBC ResultSet to a WLCachedRowSet.
     *
     * @param context The ControlBeanContext.
     * @param m The method.
     * @param resultSet The ResultSet object.
     * @param cal The calendar object. May be null.
     * @return a WLCachedRowSet
     */
    public Object mapToResultType(ControlBeanContext context, Method m, ResultSet resultSet, Calendar cal) {
        // A new rowset is built on every call, while the factory behind it is shared by all
        // instances.
        WLCachedRowSet rows = _rowsetFactory.newCachedRowSet();
        JdbcControl.ConnectionDataSource cds = (JdbcControl.ConnectionDataSource) context.getControlPropertySet(JdbcControl.ConnectionDataSource.class);
        try {
        	// A configured data source JNDI name takes precedence, and the driver URL is used only
        	// when no such name is present.
        	if (cds != null && cds.jndiName() != null) {
        		rows.setDataSourceName(cds.jndiName());
        	} else {
        		JdbcControl.ConnectionDriver cd = (JdbcControl.ConnectionDriver) context.getControlPropertySet(JdbcControl.ConnectionDriver.class);
	    		rows.setUrl(cd.databaseURL());	
        	}
        
        	JdbcControl.SQL methodSQL = (JdbcControl.SQL) context.getMethodPropertySet(m, JdbcControl.SQL.class);
        	int maxRows = methodSQL.maxRows();
        	// A limit of zero or less leaves the rowset's own row limit in place; the limit is set
        	// before populate so that it applies while rows are copied.
        	if (maxRows > 0) {
        		rows.setMaxRows(maxRows);
        	}
            rows.populate(resultSet);
            CachedRowSetMetaData md = (CachedRowSetMetaData)rows.getMetaData();

            // Set a rowset name
            String rowsetName = ((com.bea.control.JdbcControl.SQLRowSet)context.getMethodPropertySet(m, com.bea.control.JdbcControl.SQLRowSet.class)).rowsetName();
            // A null or empty name leaves the rowset's default name unchanged.
            if (rowsetName != null && rowsetName.length() > 0) {
            	md.setRowSetName(rowsetName);
            }
            
            // After setting the rowset name, set an XML Schema if there is one
            String xsd = ResultSetMetaDataCache.getXSDAttribute(context, m, rowsetName);
            if (xsd != null && xsd.length() != 0) {	
            	XMLInputStream in = 
            		XMLInputStreamFactory.newInstance().newInputStream(new StringReader(xsd));
            	md.loadXMLSchema(in);
            }
            
        } catch (SQLException e) {
            // SQL and IO failures are rethrown as an unchecked ControlException that keeps the
            // original cause.
            throw new ControlException(e.getMessage(),e);
		} catch (IOException e) {
            throw new ControlException(e.getMessage(),e);
		}
        // The returned rowset holds its own copy of the rows, so it does not depend on the result
        // set staying open.
        return rows;
    }

    /**
     * Indicate whether the conversion process is capable of closing the JDBC
     * ResultSet object that is created as a result of a method invocation. If
     * this method returns true, the runtime calls the <code>close()</code>
     * method on the result set object after the object is mapped to the return
     * type in the control.
     *
     * @return true
     */
    public boolean canCloseResultSet() {
        return true;
    }
}
