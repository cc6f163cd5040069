// Stand-in for the controls framework's bean description of the JDBC control bean: own code
// written from its callers. It fills the descriptor arrays of its subclasses from the index given:
// the control's three methods; its properties, one for each member of its property sets (which
// the bean resolves by PropertyKey and has no accessors for), the connection and the calendar.
package org.apache.beehive.controls.system.jdbc;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

import org.apache.beehive.controls.api.properties.BaseProperties;

public class JdbcControlBeanBeanInfo extends SimpleBeanInfo {
    private static final Class[] PROPERTY_SETS = {
        BaseProperties.class, JdbcControl.ConnectionDataSource.class, JdbcControl.ConnectionDriver.class,
        JdbcControl.ConnectionOptions.class, JdbcControl.TypeMapper.class, JdbcControl.SQL.class
    };

    private final Class beanClass;

    public JdbcControlBeanBeanInfo(Class beanClass) {
        this.beanClass = beanClass;
    }

    protected void initMethodDescriptors(MethodDescriptor[] methodDescriptors, int index) throws IntrospectionException {
        for (Method m : JdbcControl.class.getDeclaredMethods()) {
            methodDescriptors[index++] = new MethodDescriptor(m);
        }
    }

    protected void initPropertyDescriptors(PropertyDescriptor[] propDescriptors, int index) throws IntrospectionException {
        for (Class set : PROPERTY_SETS) {
            for (Method member : set.getDeclaredMethods()) {
                propDescriptors[index++] = new PropertyDescriptor(member.getName(), null, null);
            }
        }
        propDescriptors[index++] = new PropertyDescriptor("connection", beanClass, "getConnection", null);
        propDescriptors[index++] = new PropertyDescriptor("dataSourceCalendar", beanClass);
    }

    protected void initEventSetDescriptors(EventSetDescriptor[] eventSetDescriptors, int index) throws IntrospectionException {
    }
}
