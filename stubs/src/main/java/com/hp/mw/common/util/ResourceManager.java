/*
 * Stand-in for the host's common library (not part of the broker): strings from the resource
 * bundle named by a base name (usually a class name).
 */
package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager {
    /** The bundle's string for the key, or <code>defaultValue</code> if there is none. */
    public static String getString(String baseName, String key, String defaultValue) {
        try {
            return ResourceBundle.getBundle(baseName).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** The bundle's pattern for the key with the arguments formatted in, or <code>defaultValue</code>. */
    public static String formatString(String baseName, String key, String defaultValue, Object... args) {
        String pattern = getString(baseName, key, null);
        return pattern == null ? defaultValue : MessageFormat.format(pattern, args);
    }
}
