// Stand-in for the XML event stream API's reference resolver, which ResultSetXMLInputStream names
// and never uses.
package weblogic.xml.stream;

public interface ReferenceResolver {
}
