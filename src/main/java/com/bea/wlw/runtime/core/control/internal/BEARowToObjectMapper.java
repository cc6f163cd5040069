package com.bea.wlw.runtime.core.control.internal;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.system.jdbc.RowMapper;

/**
 * Default row mapping of the JDBC control. A simple return type (String, numbers, boolean, dates,
 * byte[]) is read from the first column; any other class is created and each column goes to the
 * public field or setter of its name, ignoring case. Columns without a match are passed over.
 */
public class BEARowToObjectMapper extends RowMapper {

	public BEARowToObjectMapper(ResultSet resultSet, Class returnTypeClass, Calendar cal) {
		super(resultSet, returnTypeClass, cal);
	}

	public Object mapRowToReturnType() {
		try {
			if( _isSimpleType(_returnTypeClass) ){
				return _getColumn(1, _returnTypeClass);
			}
			Object o;
			try {
				o = _returnTypeClass.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException x) {
				throw new ControlException("Cannot create an instance of " + _returnTypeClass.getName(), x);
			}
			ResultSetMetaData md = _resultSet.getMetaData();
			for( int i = 1; i <= md.getColumnCount(); i++ ){
				_setMember(o, md.getColumnLabel(i), i);
			}
			return o;
		}
		catch (SQLException x) {
			throw new ControlException(x.getMessage(), x);
		}
		catch (ReflectiveOperationException x) {
			throw new ControlException(x.getMessage(), x);
		}
	}

	private void _setMember(Object o, String column, int i) throws SQLException, ReflectiveOperationException {
		for( Field f : _returnTypeClass.getFields() ){
			if( f.getName().equalsIgnoreCase(column) ){
				f.set(o, _getColumn(i, f.getType()));
				return;
			}
		}
		for( Method m : _returnTypeClass.getMethods() ){
			if( 1 == m.getParameterCount() && m.getName().equalsIgnoreCase("set" + column) ){
				m.invoke(o, _getColumn(i, m.getParameterTypes()[0]));
				return;
			}
		}
	}

	private static boolean _isSimpleType(Class type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || String.class == type
				|| Boolean.class == type || Date.class.isAssignableFrom(type) || byte[].class == type;
	}

	/**
	 * The column's value as the given type; dates are read through the calendar when there is one,
	 * and SQL NULL gives a primitive type its zero value.
	 */
	private Object _getColumn(int i, Class type) throws SQLException {
		if( java.sql.Date.class == type ){
			return null == _cal ? _resultSet.getDate(i) : _resultSet.getDate(i, _cal);
		}
		if( Time.class == type ){
			return null == _cal ? _resultSet.getTime(i) : _resultSet.getTime(i, _cal);
		}
		if( Timestamp.class == type || Date.class == type ){
			return null == _cal ? _resultSet.getTimestamp(i) : _resultSet.getTimestamp(i, _cal);
		}
		if( type.isPrimitive() ){
			Object v = _resultSet.getObject(i, MethodType.methodType(type).wrap().returnType());
			return null != v ? v : Array.get(Array.newInstance(type, 1), 0);
		}
		return Object.class == type ? _resultSet.getObject(i) : _resultSet.getObject(i, type);
	}
}
