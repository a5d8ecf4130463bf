package com.hp.mw.as;

/**
 * The named properties of one response ($RESPONSE_OUTPUT_STREAM$, $PROTOCOL$, ...).
 */
public class ResponseContext extends RequestContext {
}
