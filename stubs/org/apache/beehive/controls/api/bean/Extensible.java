// Stand-in for the controls framework's extensible implementation: own code written from its
// callers. A bean hands each call of an extension interface's method to invoke.
package org.apache.beehive.controls.api.bean;

import java.lang.reflect.Method;

public interface Extensible {
    Object invoke(Method method, Object[] args) throws Throwable;
}
