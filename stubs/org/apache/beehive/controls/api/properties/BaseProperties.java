// Stand-in for the controls framework's base property set: own code written from its callers.
package org.apache.beehive.controls.api.properties;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@PropertySet
@Retention(RetentionPolicy.RUNTIME)
public @interface BaseProperties {
    /** The implementation class a bean binds; empty for its control interface's default binding. */
    String controlImplementation() default "";
}
