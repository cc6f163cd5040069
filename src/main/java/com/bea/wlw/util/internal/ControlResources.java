package com.bea.wlw.util.internal;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the controls, from the bundle "com.bea.wlw.util.internal.controls". Arguments are
 * filled in with MessageFormat.
 */
public class ControlResources {
	private static final ResourceBundle _bundle = ResourceBundle.getBundle("com.bea.wlw.util.internal.controls");

	public static String getString(String key) {
		return _bundle.getString(key);
	}

	public static String getString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
