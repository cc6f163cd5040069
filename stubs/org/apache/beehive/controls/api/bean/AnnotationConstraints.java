// Stand-in for the controls framework's annotation constraints: own code written from its callers.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public interface AnnotationConstraints {
    /** The property set's values may be overridden outside the source. */
    @Target(ElementType.ANNOTATION_TYPE)
    @interface AllowExternalOverride {
    }
}
