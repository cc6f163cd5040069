package com.bea.wlw.runtime.core.control.internal;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.system.jdbc.ResultSetMapper;

import weblogic.jdbc.rowset.CachedRowSetMetaData;
import weblogic.xml.stream.XMLInputStream;

/**
 * Maps a JDBC ResultSet to an XMLInputStream.
 */
public class XmlInputStreamResultSetMapper extends ResultSetMapper {
	
	/**
	 * The stream reads from the result set as it is consumed, so the result set must remain open
	 * until the caller has read the whole document.
	 */
	public Object mapToResultType(ControlBeanContext context, Method m, ResultSet resultSet, Calendar cal) {
		
		XMLInputStream stream = null;
		try {
    		// When cached metadata is found it shapes the XML; otherwise the stream relies on the
    		// result set alone.
    		CachedRowSetMetaData md = ResultSetMetaDataCache.getResultSetMetaData(context, m);
    		if (md != null)
    			stream = new ResultSetXMLInputStream( resultSet,  md);
    		else
        		stream = new ResultSetXMLInputStream( resultSet );

		} catch (SQLException e) {
            // Checked failures are rethrown as an unchecked ControlException that keeps the
            // original cause.
            throw new ControlException(e.getMessage(),e);
		} catch (IOException e) {
            throw new ControlException(e.getMessage(),e);
		}

		return stream;
	}

    /**
     * Indicate whether the conversion process is capable of closing the JDBC
     * ResultSet object that is created as a result of a method invocation. If
     * this method returns true, the runtime calls the <code>close()</code>
     * method on the result set object after the object is mapped to the return
     * type in the control.  The JDBC ResultSet is still open at the time the XMLInputStream is returned,
     * since the XML document is generated as it is read from the XMLInputStream.
     *
     * @return false
     */
    public boolean canCloseResultSet() {
        return false;
    }
}
