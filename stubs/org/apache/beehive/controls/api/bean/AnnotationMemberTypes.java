// Stand-in for the controls framework's annotation member types: own code written from its callers.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public interface AnnotationMemberTypes {
    /** The member need not be given. */
    @Target(ElementType.METHOD)
    @interface Optional {
    }
}
