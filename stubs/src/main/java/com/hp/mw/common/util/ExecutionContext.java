/*
 * Stand-in for the host's common library (not part of the broker): the context a request handler
 * runs in; the listener hands one to every handler.
 */
package com.hp.mw.common.util;

public class ExecutionContext {
}
