// Stand-in for the controls framework's result set mapper: own code written from its callers. It
// maps a method's result set to its return type.
package org.apache.beehive.controls.system.jdbc;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.beehive.controls.api.context.ControlBeanContext;

public abstract class ResultSetMapper {
    public abstract Object mapToResultType(ControlBeanContext context, Method m, ResultSet resultSet, Calendar cal);

    /** Whether the result set is closed once mapped. */
    public boolean canCloseResultSet() {
        return true;
    }
}
