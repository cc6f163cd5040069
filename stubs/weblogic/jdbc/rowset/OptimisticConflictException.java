// Stand-in for the cached rowset API's conflict exception: own code written from its callers.
package weblogic.jdbc.rowset;

import javax.sql.rowset.spi.SyncProviderException;

public class OptimisticConflictException extends SyncProviderException {
    public OptimisticConflictException(String message) {
        super(message);
    }
}
