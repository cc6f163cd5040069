/*
 * Bean side of the JDBC control. It sends acceptChanges to the implementation from ensureControl,
 * wrapped in preInvoke and postInvoke. It exposes the five annotation-backed properties as getters
 * and setters over the control property map, keyed by PropertyKey constants. Parameter names for
 * acceptChanges are supplied from a static map, and the superclass answers for every other method.
 * The static fields are shared by all instances.
 */
package com.bea.control;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.properties.BaseProperties;
import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.api.properties.PropertyMap;

import weblogic.jdbc.rowset.OptimisticConflictException;

public class JdbcControlBean extends org.apache.beehive.controls.system.jdbc.JdbcControlBean implements JdbcControl
{
    /**
     * Resolved once in the static block and used as the identity key for preInvoke, postInvoke and
     * methodParamMap.
     */
    static final Method acceptChangesMethod;
    /**
     * Holds declared parameter names by method, since reflection does not give them;
     * getParameterNames consults it first.
     */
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
            // If the interface lacked the method, class initialisation fails here instead of
            // leaving the final field unset.
            throw new ExceptionInInitializerError(nsme);
        }
    }

    /**
     * Each key pairs an annotation type with a member name, so getControlProperty resolves that
     * member's current value for this bean.
     */
    public static final PropertyKey ControlImplementationKey = 
        new PropertyKey(BaseProperties.class, "controlImplementation");
    public static final PropertyKey RowsetSchemasKey = 
        new PropertyKey(JdbcControl.ClassXsd.class, "rowsetSchemas");
    public static final PropertyKey CommandTypeKey = 
        new PropertyKey(JdbcControl.SQLRowSet.class, "commandType");
    public static final PropertyKey RowsetNameKey = 
        new PropertyKey(JdbcControl.SQLRowSet.class, "rowsetName");
    public static final PropertyKey RowsetSchemaKey = 
        new PropertyKey(JdbcControl.SQLRowSet.class, "rowsetSchema");

    public JdbcControlBean(ControlBeanContext context, String controlProps, PropertyMap props)
    {
        // Binds the control to the JdbcControl interface.
        this(context, controlProps, props, JdbcControl.class);
    }

    public JdbcControlBean() {
        // The no-argument form passes null context, property name and map to the superclass.
        this(null, null, null);
    }

    protected JdbcControlBean(ControlBeanContext context, String controlPropName,
                              PropertyMap props, Class controlClass)
    {
        super(context, controlPropName, props, controlClass);
    }

    @Override
    protected String[] getParameterNames(Method m)
    {
        // Only acceptChanges is answered here, for example returning {"r"}; any other method falls
        // through to the superclass.
        if (methodParamMap.containsKey(m))
        {
            return methodParamMap.get(m);
        }
        return super.getParameterNames(m);
    }

    public void acceptChanges(RowSet r) throws SQLException, OptimisticConflictException
    {
        // A single argument array is built so preInvoke and postInvoke see the same object.
        Object[] argArray  = new Object[] {r};
        // Stays null because acceptChanges returns void; it is passed to postInvoke only for the
        // hook's signature.
        Object   rv        = null;
        Throwable thrown   = null;
        // Called before the try, so a failure here skips both preInvoke and postInvoke.
        final JdbcControl target = (JdbcControl) ensureControl();
        try
        {
            // If preInvoke itself throws, the catch still classifies that throwable and postInvoke
            // still runs.
            preInvoke(acceptChangesMethod, argArray);
            target.acceptChanges(r);
        }
        catch ( Throwable t )
        {
            // Recorded before rethrowing so the finally block can report the failure to
            // postInvoke.
            thrown = t;
            // Rethrow all errors, runtime exceptions, or checked exceptions
            // declared by the method, otherwise wrap and throw.
            if ( t instanceof Error )
            {
                throw ((Error) t);
            }
            else if ( t instanceof RuntimeException )
            {
                throw ((RuntimeException) t);
            }
            else if ( t instanceof SQLException )
            {
                throw ((SQLException) t);
            }
            else if ( t instanceof OptimisticConflictException )
            {
                throw ((OptimisticConflictException) t);
            }
            else
            {
                // Any other checked throwable cannot pass through the method's throws clause, so
                // it is wrapped.
                throw new UndeclaredThrowableException(t);
            }
        }
        finally
        {
            // Runs on success and failure alike; thrown is null on success.
            postInvoke(acceptChangesMethod, argArray, rv, thrown);
        }
    }


    /**
     * Setters are synchronized, but the getters read without locking.
     */
    public synchronized void setControlImplementation(String value)
    {
        setControlProperty(ControlImplementationKey, value);
    }

    public String getControlImplementation()
    {
        return (String) getControlProperty(ControlImplementationKey);
    }

    public synchronized void setRowsetSchemas(String value)
    {
        setControlProperty(RowsetSchemasKey, value);
    }

    public String getRowsetSchemas()
    {
        return (String) getControlProperty(RowsetSchemasKey);
    }

    public synchronized void setCommandType(CommandType value)
    {
        setControlProperty(CommandTypeKey, value);
    }

    public CommandType getCommandType()
    {
        // The cast holds as long as only CommandType values are stored under CommandTypeKey.
        return (CommandType) getControlProperty(CommandTypeKey);
    }

    public synchronized void setRowsetName(String value)
    {
        setControlProperty(RowsetNameKey, value);
    }

    public String getRowsetName()
    {
        return (String) getControlProperty(RowsetNameKey);
    }

    public synchronized void setRowsetSchema(String value)
    {
        setControlProperty(RowsetSchemaKey, value);
    }

    public String getRowsetSchema()
    {
        return (String) getControlProperty(RowsetSchemaKey);
    }


    /**
     * Static, so whatever the base bean caches through getPropertyMapCache is shared by every
     * JdbcControlBean instance.
     */
    private static HashMap annotCache = new HashMap();

    protected Map getPropertyMapCache()
    {
        return annotCache;
    }

    private static final long serialVersionUID = 1L;


}
