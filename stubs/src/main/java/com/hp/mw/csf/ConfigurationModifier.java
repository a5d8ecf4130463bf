/*
 * Stand-in for the host service framework (not part of the broker): changes a copy of a service's
 * configuration; returning true makes the change stand.
 */
package com.hp.mw.csf;

public interface ConfigurationModifier {
    boolean modifyConfiguration(Configuration config) throws ConfigurationException;
}
