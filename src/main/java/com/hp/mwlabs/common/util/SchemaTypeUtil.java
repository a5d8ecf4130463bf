package com.hp.mwlabs.common.util;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Conversions of XML schema types.
 */
public class SchemaTypeUtil {
    /**
     * Converts a schema duration such as "PT120S" or "PT1.5S" to milliseconds.
     * @throws IllegalArgumentException if the text is no duration.
     */
    public static long durationToMillis(String duration) {
        try {
            // Counted from the epoch, so a month or year gets its length from that date; "PT1.5S"
            // gives 1500.
            return DatatypeFactory.newInstance().newDuration(duration.trim()).getTimeInMillis(new Date(0));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
