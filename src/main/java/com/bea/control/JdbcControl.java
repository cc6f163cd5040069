/*
 * Declares a JDBC control interface that extends the Beehive JDBC control, marked deprecated. It
 * adds a command-type enum and two runtime property-set annotations, one for a type and one for a
 * method, whose members JdbcControlBean reads through PropertyKey constants. It also adds an SQL
 * fragment subclass and an acceptChanges operation on rowsets. The control interface annotation
 * names a default implementation class by string and gives JdbcControlChecker as the checker for
 * uses of the interface.
 */
package com.bea.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.SQLException;

import javax.sql.RowSet;

import org.apache.beehive.controls.api.bean.AnnotationConstraints;
import org.apache.beehive.controls.api.bean.AnnotationMemberTypes;
import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.properties.PropertySet;
import org.apache.beehive.controls.system.jdbc.JdbcControlChecker;

import weblogic.jdbc.rowset.OptimisticConflictException;

@Deprecated
@ControlInterface ( defaultBinding="com.bea.wlw.runtime.core.control.internal.JdbcControlImpl", checker=JdbcControlChecker.class
)
public interface JdbcControl extends org.apache.beehive.controls.system.jdbc.JdbcControl {

    // Values are chosen per method through SQLRowSet.commandType; NONE is what a method gets when
    // that member is omitted.
    public enum CommandType {

        NONE,
        GRID,
        DETAIL,
        UPDATE,
        INSERT,
        DELETE,
        TEMPLATE_ROW,
        INSERTED_ROW,
        NEW_KEY    }

    
    // Applies to types; RUNTIME retention lets the bean read rowsetSchemas reflectively through
    // RowsetSchemasKey.
    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)  
    @AnnotationConstraints.AllowExternalOverride
    @Target ( ElementType.TYPE 
  )

    public @interface ClassXsd {

       // Defaults to an empty string when the annotation gives no value.
       String rowsetSchemas() default "";
    }


    // Applies to methods; every member is Optional with a default, so the annotation can be
    // written with no members at all.
    @PropertySet
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)  
    @AnnotationConstraints.AllowExternalOverride
    @Target ( ElementType.METHOD 
  )

    public @interface SQLRowSet {

      @AnnotationMemberTypes.Optional
      CommandType commandType() default CommandType.NONE;
      @AnnotationMemberTypes.Optional
      String rowsetName() default "";
      @AnnotationMemberTypes.Optional
      String rowsetSchema() default "";
    }


    // Only forwards both constructors to ComplexSqlFragment and adds no state or behaviour of its
    // own.
    static class SQLFragment extends org.apache.beehive.controls.system.jdbc.JdbcControl.ComplexSqlFragment
    {
        public SQLFragment() {
            super();
        }
        public SQLFragment(String sql, org.apache.beehive.controls.system.jdbc.JdbcControl.SQLParameter[] parameters) {
            super(sql, parameters);
        }
    }

    // In JdbcControlBean this call passes through preInvoke and postInvoke before reaching the
    // bound implementation.
    public void acceptChanges(RowSet r) throws SQLException, OptimisticConflictException;

}
