/*
 * Stand-in for the host's listener framework (not part of the broker): a handler run once for a
 * connection a listener accepted.
 */
package com.hp.mw.as.services.listeners;

import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;

public abstract class AbstractRequestHandler {
    public void execute(ExecutionContext context) throws ExecutionException {
        executeImpl(context);
    }

    public abstract void executeImpl(ExecutionContext context) throws ExecutionException;
}
