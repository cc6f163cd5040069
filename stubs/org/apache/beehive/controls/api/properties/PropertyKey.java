// Stand-in for the controls framework's property key: own code written from its callers. A key
// names one member of a property set.
package org.apache.beehive.controls.api.properties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class PropertyKey {
    private final Class propertySet;
    private final Method member;

    public PropertyKey(Class propertySet, String member) {
        this.propertySet = propertySet;
        try {
            this.member = propertySet.getMethod(member);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(propertySet.getName() + " has no member " + member, e);
        }
    }

    public Class getPropertySet() {
        return propertySet;
    }

    /** The member's default, or null when it has none. */
    public Object getDefaultValue() {
        return member.getDefaultValue();
    }

    /** The member's value in an instance of the property set. */
    public Object getValue(Annotation set) {
        try {
            return member.invoke(set);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof PropertyKey && member.equals(((PropertyKey) o).member);
    }

    public int hashCode() {
        return member.hashCode();
    }
}
