// Stand-in for the controls framework's property map: own code written from its callers. It holds
// a bean's property values by key.
package org.apache.beehive.controls.api.properties;

import java.util.HashMap;

public class PropertyMap extends HashMap<PropertyKey, Object> {
}
