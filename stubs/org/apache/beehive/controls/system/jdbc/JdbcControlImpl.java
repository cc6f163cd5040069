// Stand-in for the controls framework's JDBC control implementation: own code written from its
// callers. It opens the control's connection and runs a method's SQL statement through JDBC.
package org.apache.beehive.controls.system.jdbc;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.Extensible;
import org.apache.beehive.controls.api.context.ControlBeanContext;

/**
 * Opens one connection in onAcquire, which must run before invoke, from the ConnectionDataSource
 * set or else the ConnectionDriver set. Each call of an extension method then becomes a prepared
 * statement: {name} binds an argument, {sql: name} inserts its text, and a fragment adds its text
 * and parameters. The result is an update count for an int return, a registered mapper's result,
 * or the first row mapped.
 */
public class JdbcControlImpl implements JdbcControl, Extensible, Serializable {
    private static final Pattern SUBSTITUTION = Pattern.compile("\\{(sql:)?\\s*([^}]*?)\\s*\\}");

    /** Return type to the mapper of its result set. */
    protected static final Map<Class, ResultSetMapper> _resultMappers = new HashMap<>();

    protected transient ControlBeanContext _context;
    protected transient Connection _connection;
    protected transient ConnectionDataSource _connectionDataSource;
    protected transient ConnectionDriver _connectionDriver;
    protected transient DataSource _dataSource;
    private Calendar _cal;

    /** Opens the connection the first time, through the control's data source or its driver. */
    public void onAcquire() {
        if (null != _connection) {
            return;
        }
        _connectionDataSource = (ConnectionDataSource) _context.getControlPropertySet(ConnectionDataSource.class);
        _connectionDriver = (ConnectionDriver) _context.getControlPropertySet(ConnectionDriver.class);
        try {
            if (null != _connectionDataSource) {
                _dataSource = (DataSource) _connectionDataSource.jndiContextFactory().getDeclaredConstructor().newInstance()
                    .getContext().lookup(_connectionDataSource.jndiName());
                _connection = _dataSource.getConnection();
            }
            else {
                Class.forName(_connectionDriver.databaseDriverClass());
                if (0 < _connectionDriver.userName().length()) {
                    _connection = DriverManager.getConnection(_connectionDriver.databaseURL(), _connectionDriver.userName(),
                        _connectionDriver.password());
                }
                else {
                    Properties properties = new Properties();
                    properties.load(new StringReader(_connectionDriver.properties().replace(';', '\n')));
                    _connection = DriverManager.getConnection(_connectionDriver.databaseURL(), properties);
                }
            }
        }
        catch (Exception e) {
            throw new ControlException("Cannot open the connection: " + e.getMessage(), e);
        }
    }

    public Object invoke(Method method, Object[] args) throws Throwable {
        return execPreparedStatement(method, args);
    }

    /**
     * Runs the method's statement, where {name} binds the argument of that name (name.a.b reads
     * its members) and {sql: name} puts its text in the statement; an SQL fragment puts its text
     * there and binds its parameters.
     */
    protected Object execPreparedStatement(Method method, Object[] args) throws Throwable {
        // Only statement is read from the SQL set, and no ConnectionOptions member is applied;
        // maxRows, fetchSize, fetchDirection, batchUpdate, the generated-key and scroll settings
        // and the overrides all go unused here, unlike the framework's control, which applies
        // them.
        String statement = ((SQL) _context.getMethodPropertySet(method, SQL.class)).statement();
        List<String> names = Arrays.asList(((JdbcControlBean) _context.getControlBean()).getParameterNames(method));
        StringBuilder sql = new StringBuilder();
        List<SQLParameter> parameters = new ArrayList<>();
        Matcher m = SUBSTITUTION.matcher(statement);
        int end = 0;
        while (m.find()) {
            sql.append(statement, end, m.start());
            end = m.end();
            Object value = value(m.group(2), names, args);
            if (value instanceof ComplexSqlFragment) {
                sql.append(((ComplexSqlFragment) value).getSQL());
                parameters.addAll(Arrays.asList(((ComplexSqlFragment) value).getParameters()));
            }
            else if (null != m.group(1)) {
                sql.append(value);
            }
            else {
                sql.append('?');
                parameters.add(new SQLParameter(value));
            }
        }
        sql.append(statement.substring(end));

        PreparedStatement ps = _connection.prepareStatement(sql.toString());
        for (int i = 0; i < parameters.size(); i++) {
            SQLParameter p = parameters.get(i);
            if (Types.NULL == p.type) {
                ps.setObject(i + 1, p.value);
            }
            else {
                ps.setObject(i + 1, p.value, p.type);
            }
        }
        if (!ps.execute()) {
            int count = ps.getUpdateCount();
            ps.close();
            return int.class == method.getReturnType() || Integer.class == method.getReturnType() ? count : null;
        }
        ResultSet rs = ps.getResultSet();
        ResultSetMapper mapper = _resultMappers.get(method.getReturnType());
        if (null != mapper) {
            Object result = mapper.mapToResultType(_context, method, rs, _cal);
            if (mapper.canCloseResultSet()) {
                rs.close();
            }
            return result;
        }
        try {
            return rs.next() ? RowMapperFactory.getRowMapper(rs, method.getReturnType(), _cal).mapRowToReturnType() : null;
        }
        finally {
            ps.close();
        }
    }

    private static Object value(String path, List<String> names, Object[] args) throws ReflectiveOperationException {
        String[] parts = path.split("\\.");
        int index = names.indexOf(parts[0]);
        if (0 > index) {
            throw new ControlException("No parameter named " + parts[0]);
        }
        Object value = args[index];
        for (int i = 1; i < parts.length && null != value; i++) {
            value = member(value, parts[i]);
        }
        return value;
    }

    /** A getter's value, else a public field's, else a map's entry. */
    private static Object member(Object o, String name) throws ReflectiveOperationException {
        if (o instanceof Map) {
            return ((Map) o).get(name);
        }
        for (Method getter : o.getClass().getMethods()) {
            if (0 == getter.getParameterCount()
                && (getter.getName().equalsIgnoreCase("get" + name) || getter.getName().equalsIgnoreCase("is" + name))) {
                return getter.invoke(o);
            }
        }
        return o.getClass().getField(name).get(o);
    }

    public Connection getConnection() {
        return _connection;
    }

    public Calendar getDataSourceCalendar() {
        return _cal;
    }

    public void setDataSourceCalendar(Calendar cal) {
        _cal = cal;
    }
}
