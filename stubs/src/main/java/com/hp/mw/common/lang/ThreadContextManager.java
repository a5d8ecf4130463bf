/*
 * Stand-in for the host's common library (not part of the broker): properties of the current
 * thread's context. The broker only reads them; nothing in this program sets any.
 */
package com.hp.mw.common.lang;

import java.util.HashMap;
import java.util.Map;

public class ThreadContextManager {
    private static final ThreadLocal s_properties = new InheritableThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    public static Object getContextProperty(String name, Object defaultValue) {
        Object value = ((Map) s_properties.get()).get(name);
        return value != null ? value : defaultValue;
    }
}
