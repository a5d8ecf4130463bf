package com.hp.mwlabs.as.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * An ordered list of header entries; names are matched without regard to case and a name may
 * occur more than once.
 */
public class BasicHeaders {
    /**
     * Entry i is m_names[i] with m_values[i]; both lists change together under the lock, so their
     * sizes stay equal.
     */
    private final List m_names = new ArrayList();
    private final List m_values = new ArrayList();

    public synchronized void addHeader(String name, String value) {
        m_names.add(name);
        m_values.add(value);
    }

    /** Adds the entry, with the name and value trimmed when <code>trim</code> is set. */
    public void addHeader(String name, String value, boolean trim) {
        // A null value stays null; a null name throws NullPointerException when trim is set.
        addHeader(trim ? name.trim() : name, trim && value != null ? value.trim() : value);
    }

    /** The value of the last entry of that name, or null: an entry given later stands. */
    public synchronized String getHeader(String name) {
        for (int i = m_names.size() - 1; i >= 0; i--) {
            if (((String) m_names.get(i)).equalsIgnoreCase(name)) {
                return (String) m_values.get(i);
            }
        }
        return null;
    }

    /** The values of every entry of that name, in order. */
    public synchronized Enumeration getHeaders(String name) {
        List values = new ArrayList();
        for (int i = 0; i < m_names.size(); i++) {
            if (((String) m_names.get(i)).equalsIgnoreCase(name)) {
                values.add(m_values.get(i));
            }
        }
        // Empty, never null, when no entry has that name.
        return Collections.enumeration(values);
    }

    /** The name of every entry, in order. */
    public synchronized Enumeration getHeaderNames() {
        // A copy, so entries added while enumerating do not disturb it.
        return Collections.enumeration(new ArrayList(m_names));
    }

    public synchronized void clear() {
        m_names.clear();
        m_values.clear();
    }
}
