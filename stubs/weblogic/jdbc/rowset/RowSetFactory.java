// Stand-in for the cached rowset API's factory: own code written from its callers.
package weblogic.jdbc.rowset;

import java.sql.SQLException;

public class RowSetFactory {
    public static RowSetFactory newInstance() {
        return new RowSetFactory();
    }

    public WLCachedRowSet newCachedRowSet() {
        try {
            return new CachedRowSetImpl();
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
