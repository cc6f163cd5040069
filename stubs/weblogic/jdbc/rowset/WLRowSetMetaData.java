// Stand-in for the cached rowset API's metadata type: own code written from its callers.
package weblogic.jdbc.rowset;

public interface WLRowSetMetaData {
    String getDefaultNamespace();

    String getXMLSchemaLocation();

    String getRowSetName();

    String getRowName();
}
