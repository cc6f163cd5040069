// Stand-in for the controls framework's JDBC system control: own code written from its callers.
// It declares the control's methods, its property sets and the SQL fragment types.
package org.apache.beehive.controls.system.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.beehive.controls.api.properties.PropertySet;

/**
 * Declares the JDBC control's connection and calendar accessors, the property-set annotations that
 * the bean context resolves to configure a connection and each method's statement, the enums those
 * sets use, the default JNDI context factory, and the SQLParameter and ComplexSqlFragment holders
 * that the implementation splices into a statement.
 */
public interface JdbcControl {

    Connection getConnection() throws SQLException;

    Calendar getDataSourceCalendar() throws SQLException;

    void setDataSourceCalendar(Calendar cal) throws SQLException;

    /** Connects through a data source looked up by JNDI name. */
    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface ConnectionDataSource {
        String jndiName();

        Class<? extends JndiContextFactory> jndiContextFactory() default DefaultJndiContextFactory.class;
    }

    /** Connects through a JDBC driver. properties is name=value;name=value, used without a user. */
    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface ConnectionDriver {
        String databaseDriverClass();

        String databaseURL();

        String userName() default "";

        String password() default "";

        String properties() default "";
    }

    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    @interface ConnectionOptions {
        boolean readOnly() default false;

        HoldabilityType resultSetHoldability() default HoldabilityType.DRIVER_DEFAULT;

        TypeMapper[] typeMappers() default {};
    }

    @PropertySet
    @Retention(RetentionPolicy.RUNTIME)
    @interface TypeMapper {
        String UDTName();

        Class<? extends SQLData> mapperClass();
    }

    /** The statement of a control method; {name} binds an argument, {sql: name} inserts its text. */
    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface SQL {
        String statement();

        int arrayMaxLength() default 1024;

        int maxRows() default 0;

        boolean batchUpdate() default false;

        int fetchSize() default 0;

        FetchDirection fetchDirection() default FetchDirection.FORWARD;

        boolean getGeneratedKeys() default false;

        String[] generatedKeyColumnNames() default {};

        int[] generatedKeyColumnIndexes() default {};

        HoldabilityType resultSetHoldabilityOverride() default HoldabilityType.DRIVER_DEFAULT;

        TypeMapper[] typeMappersOverride() default {};

        Class iteratorElementType() default UndefinedIteratorType.class;

        Class resultSetMapper() default UndefinedResultSetMapper.class;

        ScrollType scrollableResultSet() default ScrollType.DRIVER_DEFAULT;
    }

    enum HoldabilityType { DRIVER_DEFAULT, HOLD_CURSORS, CLOSE_CURSORS }

    enum FetchDirection { FORWARD, REVERSE, UNKNOWN }

    enum ScrollType {
        DRIVER_DEFAULT, FORWARD_ONLY, SCROLL_INSENSITIVE, SCROLL_SENSITIVE, FORWARD_ONLY_UPDATABLE,
        SCROLL_INSENSITIVE_UPDATABLE, SCROLL_SENSITIVE_UPDATABLE
    }

    interface UndefinedIteratorType {
    }

    interface UndefinedResultSetMapper {
    }

    abstract class JndiContextFactory {
        public abstract Context getContext() throws NamingException;
    }

    class DefaultJndiContextFactory extends JndiContextFactory {
        public Context getContext() throws NamingException {
            return new InitialContext();
        }
    }

    /** A value bound to a statement, with its SQL type unless that is Types.NULL. */
    class SQLParameter {
        public Object value;
        public int type = Types.NULL;

        public SQLParameter(Object value) {
            this.value = value;
        }

        public SQLParameter(Object value, int type) {
            this.value = value;
            this.type = type;
        }

        public Object clone() {
            return new SQLParameter(value, type);
        }
    }

    /** SQL text with the parameters of its placeholders, in order. */
    class ComplexSqlFragment {
        protected CharSequence sql;
        protected List<SQLParameter> parameters;

        public ComplexSqlFragment() {
            this("", null);
        }

        public ComplexSqlFragment(String sql, SQLParameter[] parameters) {
            this.sql = sql;
            this.parameters = new ArrayList<>(null == parameters ? List.of() : Arrays.asList(parameters));
        }

        public String getSQL() {
            return sql.toString();
        }

        public SQLParameter[] getParameters() {
            return parameters.toArray(new SQLParameter[0]);
        }

        public String toString() {
            return getSQL();
        }
    }
}
