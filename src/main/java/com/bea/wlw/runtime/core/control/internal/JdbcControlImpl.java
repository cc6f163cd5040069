package com.bea.wlw.runtime.core.control.internal;

import com.bea.control.DatabaseFilter;
import com.bea.control.JdbcControl;
import com.bea.wlw.util.internal.ControlResources;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.bean.Extensible;
import org.apache.beehive.controls.system.jdbc.RowMapperFactory;

import weblogic.jdbc.rowset.CachedRow;
import weblogic.jdbc.rowset.CachedRowSetImpl;
import weblogic.jdbc.rowset.CachedRowSetMetaData;
import weblogic.jdbc.rowset.OptimisticConflictException;
import weblogic.jdbc.rowset.WLCachedRowSet;
import weblogic.jdbc.rowset.WLRowSetInternal;
import weblogic.xml.stream.XMLInputStream;

/**
 *
 * Implementation of the "com.bea.control.JdbcControl" interface on top of the Beehive
 * JDBC control. It registers result mappers for RowSet and XMLInputStream return types,
 * uses the BEA row mapping by default and handles the rowset update command types.
 */
@ControlImplementation
@Deprecated
public class JdbcControlImpl extends org.apache.beehive.controls.system.jdbc.JdbcControlImpl
								implements com.bea.control.JdbcControl, Extensible, Serializable {
	static {
		// Registered once, at class load, into the inherited mapper table. Every instance then
		// maps RowSet and XMLInputStream return types through these mappers.
		_resultMappers.put(RowSet.class, new WLRowSetResultSetMapper());		// return RowSets
		_resultMappers.put(XMLInputStream.class, new XmlInputStreamResultSetMapper());	// return RowSets as XML streams
		// Makes BEARowToObjectMapper the default row mapping of the RowMapperFactory.
		RowMapperFactory.setDefaultRowMapping(BEARowToObjectMapper.class);
	}

	/**
	 *
	 * @param method the method of the call to invoke
	 * @param args the arguments of the call
	 * @return a value, 'null' in some cases, depending on whether data is obtained from
	 * the controlled database or data is being sent to the database for update or
	 * insert
	 * @throws Throwable all kinds of errors; 'SQLException', 'XMLStream Exception',
	 * 'IOException' and others as thrown from mapped or thrown by the implementation
	 */
	public Object invoke(Method method, Object[] args) throws Throwable {
		// Each DatabaseFilter argument receives the connection's database metadata and the
		// method's cached rowset metadata before the command type is examined.
		if( null != args ){
			for( int i = 0; i < args.length; i++ ){
				if( args[i] instanceof DatabaseFilter){
					((DatabaseFilter)args[i]).setDatabaseMetaData(_connection.getMetaData());
					((DatabaseFilter)args[i]).setResultSetMetaData(ResultSetMetaDataCache.getResultSetMetaData(_context, method));
				}
			}
		}
		SQLRowSet methodSQLx = (SQLRowSet)_context.getMethodPropertySet(method, SQLRowSet.class);
		CommandType commandType = null != methodSQLx ? methodSQLx.commandType() : CommandType.NONE;
		// Query-style command types break out to the prepared statement at the end. The change
		// types and TEMPLATE_ROW return without running it.
		switch(commandType){
		case GRID:
		case DETAIL:
		case NONE:
		case INSERTED_ROW:
		case NEW_KEY:
			break;
		case INSERT:
		case UPDATE:
		case DELETE: 
			// A change command takes exactly one argument, the rowset holding the changes. Any
			// other argument count is rejected. Only the kind of change named by the command type
			// is allowed, so an UPDATE call whose rowset holds inserted rows fails.
			if( null != args && 1 == args.length ){
				acceptChanges((WLCachedRowSet)args[0],
								(commandType == CommandType.INSERT),
								(commandType == CommandType.UPDATE),
								(commandType == CommandType.DELETE) );
				return null;
			}
			throw new ControlException(ControlResources.getString("jdbc_bad_cmdtype",new Object[]{method.getName(),commandType.toString()}));
		case TEMPLATE_ROW: {
			// -------------------------------------
			// Create a new 'cachedrowset'
			// -------------------------------------
			CachedRowSetMetaData md = ResultSetMetaDataCache.getResultSetMetaData(_context, method);
			// The template's structure comes only from the method's XML Schema, so a method
			// without one cannot produce a template.
			if( null == md ){
				throw new ControlException(ControlResources.getString("jdbc_req_schema_def",new Object[]{method.getName()}));
			}
			if( !method.getReturnType().equals(RowSet.class) ){
				throw new ControlException(ControlResources.getString("jdbc_req_rowset_return_type",new Object[]{method.getName()}));
			}
			// TEMPLATE_ROW runs no SQL. It returns an empty rowset shaped by the schema and bound
			// to this control's data source or URL.
			WLCachedRowSet rows = WLRowSetResultSetMapper._rowsetFactory.newCachedRowSet();
			((CachedRowSetImpl)rows).setMetaData(md);
			if( null != _connectionDataSource ){
				rows.setDataSource(_dataSource);
				rows.setDataSourceName(_connectionDataSource.jndiName());
			}
			else {
				rows.setUrl(_connectionDriver.databaseURL());
			}
			// Positioned on the insert row so the caller can fill in columns right away.
			rows.moveToInsertRow();
			return rows;
			}
		default:
			throw new ControlException("Unknown command type.");
		}
		return execPreparedStatement(method, args);
	}

    /**
     * Allows all three kinds of change, so no rows are counted.
     */
    public void acceptChanges(javax.sql.RowSet rowset) throws SQLException, OptimisticConflictException {
		acceptChanges((WLCachedRowSet)rowset,true,true,true);
	}

    /**
	 * Writes the rowset changes to the database, failing if it holds changes of a
	 * kind that is not allowed.
	 *
     * @param rowset the rowset holding the changes
     * @param ins whether inserted rows are allowed
     * @param upd whether updated rows are allowed
     * @param del whether deleted rows are allowed
     * @return the number of changed rows counted, 0 if all kinds of changes are allowed
     * @throws SQLException
     * @throws OptimisticConflictException
     */
	private int acceptChanges(WLCachedRowSet rowset, boolean ins, boolean upd, boolean del) throws SQLException, OptimisticConflictException {
		// The rowset is bound to this control's connection settings before writing, replacing any
		// binding it had.
		if( null != _connectionDataSource ){
			rowset.setDataSourceName(_connectionDataSource.jndiName());
			rowset.setDataSource(_dataSource);
		}
		else {
			rowset.setUrl(_connectionDriver.databaseURL());
		}
		int rowsAffected = 0;
		// Rows are counted only when some kind of change is forbidden. With all kinds allowed, the
		// result is 0.
		if( false == ins || false == upd || false == del ){
			int deleted = 0, inserted = 0, updated = 0;
			for( Iterator it = ((WLRowSetInternal)rowset).getCachedRows().iterator(); it.hasNext(); ){
				CachedRow row = (CachedRow)it.next();
				// A row is counted under its first matching state only, checked in the order
				// insert, update, delete.
				if( row.isInsertRow() ){
					inserted += 1;
				}
				else if( row.isUpdatedRow() ){
					updated += 1;
				}
				else if( row.isDeletedRow() ){
					deleted += 1;
				}
			}
			// The whole rowset is rejected before anything is written.
			if( (false == ins && 0 < inserted) || (false == upd && 0 < updated) || (false == del && 0 < deleted) ){
				throw new ControlException(ControlResources.getString("jdbc_incompat_chgs"));
			}
			rowsAffected = inserted +  updated + deleted;
		}
		rowset.acceptChanges();
		return rowsAffected;
	}
}
