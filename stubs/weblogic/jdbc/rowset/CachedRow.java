// Stand-in for the cached rowset API's row state: own code written from its callers.
package weblogic.jdbc.rowset;

public class CachedRow {
    private final boolean inserted;
    private final boolean updated;
    private final boolean deleted;

    CachedRow(boolean inserted, boolean updated, boolean deleted) {
        this.inserted = inserted;
        this.updated = updated;
        this.deleted = deleted;
    }

    public boolean isInsertRow() {
        return inserted;
    }

    public boolean isUpdatedRow() {
        return updated;
    }

    public boolean isDeletedRow() {
        return deleted;
    }
}
