/*
 * JavaBeans introspection data for JdbcControlBean. It gives a bean descriptor carrying a
 * persistence delegate. Method and property descriptor arrays are preallocated at fixed sizes of
 * 4, 34 and 0, and each init method fills its own entries from the passed index. It then hands the
 * advanced index to the superclass, so this level's entries come first. Event sets come only from
 * the superclass chain.
 */
package com.bea.control;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.runtime.bean.BeanPersistenceDelegate;

public class JdbcControlBeanBeanInfo extends org.apache.beehive.controls.system.jdbc.JdbcControlBeanBeanInfo
{
    /**
     * A separate copy of the bean's lookup, used to build ParameterDescriptors for acceptChanges.
     */
    static final Method acceptChangesMethod;
    static HashMap<Method, String[]> methodParamMap = new HashMap<Method, String[]>();
    static
    {
        try
        {
            acceptChangesMethod = JdbcControl.class.getMethod("acceptChanges", new Class[]{RowSet.class});
            methodParamMap.put(acceptChangesMethod, new String[] {"r"});
        }
        catch (NoSuchMethodException nsme)
        {
            // Fails class initialisation if acceptChanges cannot be found on JdbcControl.
            throw new ExceptionInInitializerError(nsme);
        }
    }

    public JdbcControlBeanBeanInfo()
    {
        // Describes JdbcControlBean.
        super(JdbcControlBean.class);
    }

    protected JdbcControlBeanBeanInfo(Class beanClass)
    {
        // Lets a subclass pass its own bean class to the superclass.
        super(beanClass);
    }

    public BeanDescriptor getBeanDescriptor(){
        // Always names JdbcControlBean, whatever beanClass the constructor received.
        BeanDescriptor bd  = new BeanDescriptor(JdbcControlBean.class);
        bd.setName("JdbcControlBean");
        bd.setDisplayName("JdbcControlBean");
        // "persistenceDelegate" is the descriptor attribute java.beans encoders look up to choose
        // how to write the bean.
        bd.setValue ("persistenceDelegate", new BeanPersistenceDelegate());
                    return bd;
    }

    @Override
    protected void initMethodDescriptors(MethodDescriptor[] methodDescriptors, int index) throws IntrospectionException
    {
        // acceptChanges
        {
            // paramNames is {"r"}, so one ParameterDescriptor named "r" is built.
            String[] paramNames = methodParamMap.get(acceptChangesMethod);
            ParameterDescriptor[] paramDescriptors = new ParameterDescriptor[paramNames.length];
            for (int i = 0; i < paramNames.length; i ++)
            {
                paramDescriptors[i] = new ParameterDescriptor();
                paramDescriptors[i].setName(paramNames[i]);
                paramDescriptors[i].setDisplayName(paramNames[i]);
            }
            MethodDescriptor md = new MethodDescriptor(acceptChangesMethod, paramDescriptors);
            // Post-increment puts acceptChanges at the given slot; from getMethodDescriptors that
            // is slot 0, and the superclass continues at 1.
            methodDescriptors[index ++] = md;
        }
        super.initMethodDescriptors(methodDescriptors, index);
    }

    public MethodDescriptor[] getMethodDescriptors()
    {
        // Capacity 4 is one slot for acceptChanges plus three for the superclass chain; the total
        // written must fit this size.
        MethodDescriptor[] methodDescriptors = new MethodDescriptor[4];
        try
        {
            initMethodDescriptors( methodDescriptors, 0 );
        }
        catch (IntrospectionException ie)
        {
            // ControlException is unchecked, which lets this method keep a signature with no
            // throws clause.
            throw new ControlException("Unable to create MethodDescriptor", ie);
        }
        return methodDescriptors;
    }
    
    @Override
    protected void initPropertyDescriptors(PropertyDescriptor[] propDescriptors, int index) throws IntrospectionException
    {
        // controlImplementation
        PropertyDescriptor pd = new PropertyDescriptor("controlImplementation", JdbcControlBean.class, "getControlImplementation",
                                                       "setControlImplementation");
        // This constructor throws IntrospectionException if the named getter or setter is not
        // found on JdbcControlBean.
        propDescriptors[index ++] = pd;
        // rowsetSchemas
        pd = new PropertyDescriptor("rowsetSchemas", JdbcControlBean.class, "getRowsetSchemas",
                                                       "setRowsetSchemas");
        propDescriptors[index ++] = pd;
        // commandType
        pd = new PropertyDescriptor("commandType", JdbcControlBean.class, "getCommandType",
                                                       "setCommandType");
        propDescriptors[index ++] = pd;
        // rowsetName
        pd = new PropertyDescriptor("rowsetName", JdbcControlBean.class, "getRowsetName",
                                                       "setRowsetName");
        propDescriptors[index ++] = pd;
        // rowsetSchema
        pd = new PropertyDescriptor("rowsetSchema", JdbcControlBean.class, "getRowsetSchema",
                                                       "setRowsetSchema");
        propDescriptors[index ++] = pd;
        // Five slots are filled here, so starting from 0 the superclass begins at index 5.
        super.initPropertyDescriptors(propDescriptors, index);
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // 34 slots are the five properties above plus 29 left for the superclass chain.
        PropertyDescriptor[] propDescriptors = new PropertyDescriptor[34];
        try
        {
            initPropertyDescriptors(propDescriptors, 0);
        }
        catch (IntrospectionException ie)
        {
            throw new ControlException("Unable to create PropertyDescriptor", ie);
        }
        return propDescriptors;
    }
    
    @Override
    protected void initEventSetDescriptors(EventSetDescriptor[] eventSetDescriptors, int index) throws IntrospectionException
    {
        // Adds no event sets of its own.
        super.initEventSetDescriptors(eventSetDescriptors, index);
    }

    public EventSetDescriptor[] getEventSetDescriptors()
    {
        // A zero-length array, so no level of the chain may write an event set descriptor.
        EventSetDescriptor[] eventSetDescriptors = new EventSetDescriptor[0];
        try
        {
            initEventSetDescriptors(eventSetDescriptors, 0);
        }
        catch (IntrospectionException ie)
        {
            throw new ControlException("Unable to create EventSetDescriptor", ie);
        }
        return eventSetDescriptors;
    }


}
