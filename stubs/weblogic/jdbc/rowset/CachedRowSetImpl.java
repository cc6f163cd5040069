// Stand-in for the cached rowset API's rowset: own code written from its callers. The JDK's cached
// rowset does the work (populate, insert row, change tracking, and the writer that builds the
// statements and checks each row's original values); this class adds the data source, the row
// limit, the metadata type and the conflict exception.
package weblogic.jdbc.rowset;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.sql.rowset.spi.SyncProviderException;

public class CachedRowSetImpl extends com.sun.rowset.CachedRowSetImpl implements WLCachedRowSet, WLRowSetInternal {
    private transient DataSource dataSource;
    private transient boolean writing;

    public CachedRowSetImpl() throws SQLException {
    }

    /** acceptChanges then writes through a connection of this data source. */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Copies at most maxRows rows when it is set; the metadata is then a CachedRowSetMetaData. */
    public void populate(ResultSet rs) throws SQLException {
        int maxRows = getMaxRows();
        super.populate(0 == maxRows ? rs : (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
            new Class[] {ResultSet.class}, new InvocationHandler() {
                int rows = 0;

                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if ("next".equals(m.getName()) && rows++ >= maxRows) {
                        return false;
                    }
                    try {
                        return m.invoke(rs, args);
                    }
                    catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
        ResultSetMetaData copied = getMetaData();
        CachedRowSetMetaData md = new CachedRowSetMetaData();
        md.setColumnCount(copied.getColumnCount());
        for (int i = 1; i <= copied.getColumnCount(); i++) {
            md.setColumnName(i, copied.getColumnName(i));
            md.setColumnLabel(i, copied.getColumnLabel(i));
            md.setColumnType(i, copied.getColumnType(i));
            md.setColumnTypeName(i, copied.getColumnTypeName(i));
            md.setNullable(i, copied.isNullable(i));
            md.setTableName(i, copied.getTableName(i));
            md.setSchemaName(i, copied.getSchemaName(i));
            md.setCatalogName(i, copied.getCatalogName(i));
        }
        setMetaData(md);
    }

    /**
     * Writes the changes back to the first column's table unless a table name was set. A conflict
     * is thrown as OptimisticConflictException, with the JDK's resolver.
     */
    public void acceptChanges() throws SyncProviderException {
        if (writing) {
            // called back by the JDK's acceptChanges(Connection) once it holds the connection
            super.acceptChanges();
            return;
        }
        try {
            String table = getMetaData().getTableName(1);
            if (null == getTableName() && null != table && 0 < table.length()) {
                setTableName(table);
            }
            if (null == dataSource) {
                super.acceptChanges();
            }
            else {
                writing = true;
                try (Connection c = dataSource.getConnection()) {
                    super.acceptChanges(c);
                }
                finally {
                    writing = false;
                }
            }
        }
        catch (SyncProviderException e) {
            // The JDK's writer reports conflicts as "<count> conflicts ..."; other failures pass.
            if (null == e.getMessage() || !e.getMessage().matches("\\d+ .*")) {
                throw e;
            }
            OptimisticConflictException conflict = new OptimisticConflictException(e.getMessage());
            conflict.setSyncResolver(e.getSyncResolver());
            throw conflict;
        }
        catch (SQLException e) {
            SyncProviderException failure = new SyncProviderException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    public List<CachedRow> getCachedRows() throws SQLException {
        List<CachedRow> rows = new ArrayList<>();
        int position = getRow();
        boolean showDeleted = getShowDeleted();
        setShowDeleted(true);
        beforeFirst();
        while (next()) {
            rows.add(new CachedRow(rowInserted(), rowUpdated(), rowDeleted()));
        }
        setShowDeleted(showDeleted);
        if (0 < position) {
            absolute(position);
        }
        else {
            beforeFirst();
        }
        return rows;
    }
}
