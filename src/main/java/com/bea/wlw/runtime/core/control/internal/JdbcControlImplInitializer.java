/*
 * Subclasses the Beehive JDBC control initializer without adding or overriding members.
 */
package com.bea.wlw.runtime.core.control.internal;

public class JdbcControlImplInitializer
				extends org.apache.beehive.controls.system.jdbc.JdbcControlImplInitializer{
}
