// Stand-in for the controls framework's JDBC control bean: own code written from its callers. A
// bean binds the implementation named by its control interface (or its controlImplementation
// property) and runs each call through it between preInvoke and postInvoke.
package org.apache.beehive.controls.system.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.properties.BaseProperties;
import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.api.properties.PropertyMap;

public class JdbcControlBean implements JdbcControl {
    private static final PropertyKey IMPLEMENTATION_KEY = new PropertyKey(BaseProperties.class, "controlImplementation");

    private final Map annotationCache = new HashMap();
    private final PropertyMap properties;
    private final ControlBeanContext context;
    private Object control;

    /**
     * @param props initial property values, may be null
     * @param controlClass the control interface whose annotations configure the bean
     */
    protected JdbcControlBean(ControlBeanContext parent, String controlPropName, PropertyMap props, Class controlClass) {
        properties = null == props ? new PropertyMap() : props;
        context = new ControlBeanContext(this, controlClass, properties, getPropertyMapCache());
    }

    public ControlBeanContext getControlBeanContext() {
        return context;
    }

    public void setControlProperty(PropertyKey key, Object value) {
        properties.put(key, value);
    }

    public Object getControlProperty(PropertyKey key) {
        return context.getControlProperty(key);
    }

    /** Where the annotations read for this bean are kept. */
    protected Map getPropertyMapCache() {
        return annotationCache;
    }

    /** The names javac recorded for the method's parameters. */
    protected String[] getParameterNames(Method m) {
        return Arrays.stream(m.getParameters()).map(Parameter::getName).toArray(String[]::new);
    }

    /**
     * The implementation, made once, then initialized by the class of its name plus Initializer.
     */
    protected synchronized Object ensureControl() {
        if (null == control) {
            String name = (String) getControlProperty(IMPLEMENTATION_KEY);
            if (null == name || 0 == name.length()) {
                name = ((ControlInterface) context.getControlPropertySet(ControlInterface.class)).defaultBinding();
            }
            try {
                control = Class.forName(name).getDeclaredConstructor().newInstance();
                try {
                    ((JdbcControlImplInitializer) Class.forName(name + "Initializer").getDeclaredConstructor().newInstance())
                        .initialize(this, control);
                }
                catch (ClassNotFoundException e) {
                    // an implementation without an initializer needs none
                }
            }
            catch (ReflectiveOperationException e) {
                throw new ControlException("Cannot create the control implementation " + name, e);
            }
        }
        return control;
    }

    /** Before each call: the implementation opens its connection the first time. */
    protected void preInvoke(Method m, Object[] args) {
        Object implementation = ensureControl();
        if (implementation instanceof JdbcControlImpl) {
            ((JdbcControlImpl) implementation).onAcquire();
        }
    }

    /**
     * After each call, also after a failure. The connection stays open: an XML stream goes on
     * reading its result set after the call returns.
     */
    protected void postInvoke(Method m, Object[] args, Object rv, Throwable t) {
    }

    public Connection getConnection() throws SQLException {
        preInvoke(null, null);
        return ((JdbcControl) ensureControl()).getConnection();
    }

    public Calendar getDataSourceCalendar() throws SQLException {
        return ((JdbcControl) ensureControl()).getDataSourceCalendar();
    }

    public void setDataSourceCalendar(Calendar cal) throws SQLException {
        ((JdbcControl) ensureControl()).setDataSourceCalendar(cal);
    }
}
