package com.hp.mw.as.lbb;

/**
 * Listens to changes in a VMAppMap object for any VMs or Applications being added, deleted, or updated.
 */
public interface MappingListener {

    /**
     * Called when a configuration object has been added to a VMAppMap object.
     * 
     * @param evt
     *            Object holding the object being added.
     */
    void configurationAdded(MappingEvent evt);

    /**
     * Called when a configuration object has been deleted from a VMAppMap object.
     * 
     * @param evt
     *            Object holding the object being deleted.
     */
    void configurationDeleted(MappingEvent evt);

    /**
     * Called when a configuration object has been updated in a VMAppMap object.
     * 
     * @param evt
     *            Object holding the appropriate event information.
     */
    void configurationUpdated(MappingEvent evt);

}
