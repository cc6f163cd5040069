// Stand-in for the controls framework's row mapper factory: own code written from its callers.
package org.apache.beehive.controls.system.jdbc;

import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.beehive.controls.api.ControlException;

public final class RowMapperFactory {
    private static Class<? extends RowMapper> _defaultRowMapping;

    public static void setDefaultRowMapping(Class<? extends RowMapper> mapper) {
        _defaultRowMapping = mapper;
    }

    /**
     * Every return type gets the default mapping here; the framework first matches a mapper by
     * return type.
     */
    public static RowMapper getRowMapper(ResultSet resultSet, Class returnTypeClass, Calendar cal) {
        try {
            return _defaultRowMapping.getConstructor(ResultSet.class, Class.class, Calendar.class)
                .newInstance(resultSet, returnTypeClass, cal);
        }
        catch (ReflectiveOperationException e) {
            throw new ControlException("Cannot create the row mapper " + _defaultRowMapping, e);
        }
    }
}
