// Stand-in for the controls framework's unchecked control exception: own code written from its
// callers.
package org.apache.beehive.controls.api;

public class ControlException extends RuntimeException {
    public ControlException(String message) {
        super(message);
    }

    public ControlException(String message, Throwable cause) {
        super(message, cause);
    }
}
