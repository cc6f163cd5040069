// Stand-in for the controls framework's checker of JDBC control extensions. The framework's build
// runs it on an extension's source; nothing here does, so it stays empty.
package org.apache.beehive.controls.system.jdbc;

public class JdbcControlChecker {
}
