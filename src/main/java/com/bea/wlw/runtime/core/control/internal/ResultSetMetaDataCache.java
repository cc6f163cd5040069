package com.bea.wlw.runtime.core.control.internal;

import com.bea.control.JdbcControl;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.WeakHashMap;

import org.apache.beehive.controls.api.context.ControlBeanContext;

import weblogic.jdbc.rowset.CachedRowSetMetaData;
import weblogic.xml.stream.XMLInputStream;
import weblogic.xml.stream.XMLInputStreamFactory;
import weblogic.xml.stream.XMLStreamException;

public class ResultSetMetaDataCache {

	//
	// resultset metadata cache
	//
	private static final WeakMethodMap _metadataCache = new WeakMethodMap();
	/**
	 * Stored for methods without a schema, so "no metadata" is told apart from "not looked up yet"
	 * and the schema is not parsed again.
	 */
	static final Object _NIL = new Object();

	/**
	 * For the given method obtain the XML Schema definition and reconstruct
	 * a CachedRowSetMetaData instance if found.
	 *
	 * A 'null' instance is cached to prevent reparsing of the XMLSchema.
	 *
	 * @param context the bean context holding the method properties
	 * @param method the control method
	 * @return an instance of 'CachedRowSetMetaData' or 'null', if 'method' does not
	 * have an XMLSchema definition
	 * @exception SQLException
	 */
	static CachedRowSetMetaData getResultSetMetaData(ControlBeanContext context, Method method)
												throws SQLException, XMLStreamException, IOException
	{
		CachedRowSetMetaData md = null;

		// Lookup, parse and store run under one lock, so concurrent callers parse a method's
		// schema only once.
		synchronized(_metadataCache){
			Object o = _metadataCache.get(method);
			if(_NIL == o ){ return null; }

			md = (CachedRowSetMetaData) o;
			if( null == md ){
				// The rowset name is also needed to reach the control-level schema in
				// getXSDAttribute.
				String rowsetName = ((JdbcControl.SQLRowSet)context.getMethodPropertySet(method, JdbcControl.SQLRowSet.class)).rowsetName();
				String xsd = getXSDAttribute(context, method, rowsetName);
				if( null != xsd ){
					md = new CachedRowSetMetaData();
					if( null != rowsetName && 0 != rowsetName.length() ){
						md.setRowSetName(rowsetName);
					}
					XMLInputStream in =
								XMLInputStreamFactory.newInstance().newInputStream(new StringReader(xsd));
					md.loadXMLSchema(in);
				}

				// cache the CachedRowSetMetaData
				_metadataCache.put(method, null==md?_NIL:md);
			}
		} // synch
		return md;
	}

	/**
	 * From either the method or the control create the XMLSchema specified.
	 *
	 * @param context class <code>ControlBeanContext</code> handle to internal data
	 * @param m the method on this object, note that the object is retrieved from
	 *            the bean context.
	 * @param rowsetName name of the rowset
	 * @return either an XMLSchema as a string, or 'null' if no definition can
     *  be found for the RowSet
	 */
	static String getXSDAttribute(ControlBeanContext context, Method m, String rowsetName){
		String xsdMethod = null;
		JdbcControl.SQLRowSet methodSQLx = (JdbcControl.SQLRowSet)context.getMethodPropertySet(m, JdbcControl.SQLRowSet.class);
		xsdMethod = methodSQLx.rowsetSchema();
		// A method-level schema wins. The control-level schema is used only when the method names
		// a rowset.
		if( null != xsdMethod && 0 < xsdMethod.length() ){ return xsdMethod; }

		if( null == rowsetName || 0 == rowsetName.length() ){ return null; }

		// control-level property
		JdbcControl.ClassXsd classXsd = (JdbcControl.ClassXsd) context.getControlPropertySet(JdbcControl.ClassXsd.class);
		String  xsdControl = classXsd.rowsetSchemas();
		if( null != xsdControl && 0 != xsdControl.length() ){ return xsdControl; }

		return null;
	}

	//
	// better caching for methods
	//
	private static class WeakMethodMap {
		/**
		 * Keys are held weakly, so an entry disappears once its Method is no longer strongly
		 * reachable.
		 */
		WeakHashMap methodMap = new WeakHashMap();

		WeakMethodMap(){
		}
		public synchronized void put(Method m, Object v){
			methodMap.put(m,v);
		}
		public synchronized Object get(Method m){
			return methodMap.get(m);
		}
	}

}
