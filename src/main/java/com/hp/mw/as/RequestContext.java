package com.hp.mw.as;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The named properties of one request ($URI$, $METHOD$, $PROTOCOL$, ...), shared by the listener,
 * the containers and the broker.
 */
public class RequestContext {
    /**
     * Only touched under this object's lock, through the synchronized methods below.
     */
    private final Map m_properties = new HashMap();

    /**
     * Null both when the name is absent and when it was set to null.
     */
    public synchronized Object getProperty(String name) {
        return m_properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        m_properties.put(name, value);
    }

    /** Iterates over a copy of the names, so properties may be set while iterating. */
    public synchronized Iterator getPropertyNames() {
        return new ArrayList(m_properties.keySet()).iterator();
    }

    public synchronized void clear() {
        m_properties.clear();
    }
}
