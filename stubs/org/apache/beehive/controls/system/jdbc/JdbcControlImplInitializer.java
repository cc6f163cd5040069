// Stand-in for the controls framework's initializer of the JDBC control implementation: own code
// written from its callers. It hands the implementation its bean's context.
package org.apache.beehive.controls.system.jdbc;

public class JdbcControlImplInitializer {
    public void initialize(JdbcControlBean bean, Object implementation) {
        ((JdbcControlImpl) implementation)._context = bean.getControlBeanContext();
    }
}
