// Stand-in for the controls framework's row mapper: own code written from its callers. It maps the
// current row of a result set to a return type.
package org.apache.beehive.controls.system.jdbc;

import java.sql.ResultSet;
import java.util.Calendar;

public abstract class RowMapper {
    protected final ResultSet _resultSet;
    protected final Class<?> _returnTypeClass;
    protected final Calendar _cal;

    protected RowMapper(ResultSet resultSet, Class returnTypeClass, Calendar cal) {
        _resultSet = resultSet;
        _returnTypeClass = returnTypeClass;
        _cal = cal;
    }

    public abstract Object mapRowToReturnType();
}
