// Stand-in for the controls framework's control interface marker: own code written from its
// callers. defaultBinding names the implementation class that a bean binds unless configured.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControlInterface {
    String defaultBinding();

    Class checker();
}
