// Stand-in for the controls framework's bean persistence delegate: own code written from its
// callers. XMLEncoder writes a bean through it as a new instance and the properties it changed.
package org.apache.beehive.controls.runtime.bean;

import java.beans.DefaultPersistenceDelegate;

public class BeanPersistenceDelegate extends DefaultPersistenceDelegate {
}
