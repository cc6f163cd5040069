// Stand-in for the controls framework's bean context: own code written from its callers. It
// resolves a bean's property sets from the values set on the bean, the annotations of its control
// interface and its methods, and the members' defaults.
package org.apache.beehive.controls.api.context;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.api.properties.PropertyMap;

public class ControlBeanContext {
    private final Object bean;
    private final Class controlInterface;
    private final PropertyMap properties;
    private final Map cache;

    /**
     * @param cache where annotation lookups are kept, shared as the bean chooses
     */
    public ControlBeanContext(Object bean, Class controlInterface, PropertyMap properties, Map cache) {
        this.bean = bean;
        this.controlInterface = controlInterface;
        this.properties = properties;
        this.cache = cache;
    }

    public Object getControlBean() {
        return bean;
    }

    /**
     * The set on the method; else, when every member has a default, the defaults; else null.
     */
    public Annotation getMethodPropertySet(Method m, Class propertySet) {
        Annotation a = annotation(m, propertySet);
        return null != a ? a : propertySet(propertySet, Method::getDefaultValue);
    }

    /**
     * The set resolved member by member, as getControlProperty does; null when a member has no
     * value.
     */
    public Annotation getControlPropertySet(Class propertySet) {
        return propertySet(propertySet, member -> getControlProperty(new PropertyKey(propertySet, member.getName())));
    }

    /**
     * The value set on the bean, else the one on its control interface or an interface it extends,
     * else the member's default.
     */
    public Object getControlProperty(PropertyKey key) {
        if (properties.containsKey(key)) {
            return properties.get(key);
        }
        Annotation a = annotation(controlInterface, key.getPropertySet());
        return null != a ? key.getValue(a) : key.getDefaultValue();
    }

    private Annotation annotation(AnnotatedElement element, Class propertySet) {
        List key = Arrays.asList(element, propertySet);
        synchronized (cache) {
            if (!cache.containsKey(key)) {
                Annotation a = element.getAnnotation(propertySet);
                if (null == a && element instanceof Class) {
                    for (Class extended : ((Class) element).getInterfaces()) {
                        if (null != (a = annotation(extended, propertySet))) {
                            break;
                        }
                    }
                }
                cache.put(key, a);
            }
            return (Annotation) cache.get(key);
        }
    }

    /** An instance of the set answering each member's value; null when a member has none. */
    private static Annotation propertySet(Class propertySet, Function<Method, Object> valueOf) {
        Map<String, Object> values = new HashMap<>();
        for (Method member : propertySet.getDeclaredMethods()) {
            Object value = valueOf.apply(member);
            if (null == value) {
                return null;
            }
            values.put(member.getName(), value);
        }
        return (Annotation) Proxy.newProxyInstance(propertySet.getClassLoader(), new Class[] {propertySet}, (proxy, m, args) -> {
            switch (m.getName()) {
            case "annotationType":
                return propertySet;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "@" + propertySet.getName() + values;
            default:
                return values.get(m.getName());
            }
        });
    }
}
