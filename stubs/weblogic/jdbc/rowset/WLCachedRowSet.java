// Stand-in for the cached rowset API's rowset type: own code written from its callers.
package weblogic.jdbc.rowset;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;

public interface WLCachedRowSet extends CachedRowSet {
    void setDataSource(DataSource dataSource);
}
