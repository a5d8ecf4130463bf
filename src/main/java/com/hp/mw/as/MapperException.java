package com.hp.mw.as;

/**
 * Thrown when a protocol mapper cannot map a request to a container.
 */
public class MapperException extends ContainerException {
    /**
     * A ContainerException, so a caller catching that also catches mapping failures.
     */
    public MapperException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
