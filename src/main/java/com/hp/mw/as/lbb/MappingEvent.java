package com.hp.mw.as.lbb;

/**
 * Describes a change to a mapping file used by the LBB Service.
 */
public class MappingEvent {

    /**
     * Value type of MappingEvent indicating new object was added.
     */
    public static final int MAPPING_ADDED = 1;

    /**
     * Value type of MappingEvent indicating new object was deleted.
     */
    public static final int MAPPING_DELETED = 2;

    /**
     * Value type of MapppingEvent indicating existing object was updated.
     */
    public static final int MAPPING_UPDATED = 3;

    /**
     * Configuration source: VM mapping.
     */
    public static final int VM_MAPPING = 1;

    /**
     * Configuration source: URL mapping.
     */
    public static final int URL_MAPPING = 2;

    /**
     * Configuration source: Application mapping.
     */
    public static final int APP_MAPPING = 3;

    // The new value
    private Object newValue;

    // The "from" value
    private Object from;

    // The old value
    private Object oldValue;

    // The Mapping where the event took place
    private VMAppMap source;

    // Configuration subtype (VM, URL or application mapping)
    private int configSubtype;

    // Type of event (added, deleted or updated)
    private int eventType;

    /**
     * The getNewValue method returns the new value after the change has occurred.
     * 
     * @returns object of new value.
     */
    public Object getNewValue() {
        // A plain mutable holder. Nothing is validated or copied, and fields read before their
        // setter is called are null.
        return newValue;
    }

    /**
     * The setNewValue method sets the new value after the change occurs.
     * 
     * @param newVal
     *            is the new value
     */
    public void setNewValue(Object newVal) {
        // Stored as given. Later changes to the object are visible through the event.
        newValue = newVal;
    }

    /**
     * The getFrom method returns the "from" value, e.g. the original host.
     * 
     * @returns object of the "from" value.
     */
    public Object getFrom() {
        return from;
    }

    /**
     * The setFrom method sets the "from" value that was replaced.
     * 
     * @param fromVal
     *            is the from value
     */
    public void setFrom(Object fromVal) {
        // Records the value that was replaced, for example the original host. It is independent of
        // oldValue, and either may be left null.
        from = fromVal;
    }

    /**
     * The getOldValue method returns the value before the change happened.
     * 
     * @returns object of old value.
     */
    public Object getOldValue() {
        return oldValue;
    }

    /**
     * The setOldValue method sets the old value before the change occurs.
     * 
     * @param oldVal
     *            is the old value
     */
    public void setOldValue(Object oldVal) {
        oldValue = oldVal;
    }

    /**
     * The getSource method returns the VMAppMap class which the event occurred
     * 
     * @returns vmAppMap where the event occurred.
     */
    public VMAppMap getSource() {
        // Null until setSource is called. Listeners should not assume a source is always present.
        return source;
    }

    /**
     * The setSource method sets the VMAppMap class where the event occurred
     * 
     * @param src
     *            is the application where the event happened.
     */
    public void setSource(VMAppMap src) {
        source = src;
    }

    /**
     * Retrieves the configuration subtype of the mapping which was changed.
     * 
     * @return configSubtype of the event (VM mapping, URL mapping, or App mapping).
     */
    public int getConfigSubtype() {
        // Returns 0 if never set, which matches none of VM_MAPPING, URL_MAPPING or APP_MAPPING.
        return configSubtype;
    }

    /**
     * Sets the configuration subtype for the event.
     * 
     * @param configType
     *            configSubtype value.
     */
    public void setConfigSubtype(int configType) {
        // Expects one of VM_MAPPING (1), URL_MAPPING (2) or APP_MAPPING (3). These share the
        // values 1 to 3 with the MAPPING_ADDED/DELETED/UPDATED constants, so passing the wrong
        // family is not detected.
        configSubtype = configType;
    }

    /**
     * Retrieves the event's type (added, deleted or updated).
     * 
     * @return type of the event.
     */
    public int getEventType() {
        // Returns 0 if never set, which matches none of the MAPPING_ADDED, MAPPING_DELETED or
        // MAPPING_UPDATED constants.
        return eventType;
    }

    /**
     * Sets the event's type (added, deleted or updated).
     * 
     * @param type
     *            event type value.
     */
    public void setEventType(int type) {
        // It expects MAPPING_ADDED (1), MAPPING_DELETED (2) or MAPPING_UPDATED (3), and any int is
        // accepted.
        eventType = type;
    }
}
