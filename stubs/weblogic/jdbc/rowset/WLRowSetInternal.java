// Stand-in for the cached rowset API's internal view of a rowset: own code written from its
// callers.
package weblogic.jdbc.rowset;

import java.sql.SQLException;
import java.util.List;

public interface WLRowSetInternal {
    /** One entry per row, deleted rows included. */
    List<CachedRow> getCachedRows() throws SQLException;
}
