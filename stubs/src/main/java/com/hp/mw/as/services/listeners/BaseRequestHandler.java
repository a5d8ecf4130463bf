/*
 * Stand-in for the host's listener framework (not part of the broker): what the listener service
 * sets before it runs a handler: the accepted socket, the listener's log channel, the listener
 * itself (whose properties its handlers share), fresh request and response contexts, and the
 * container requests go to.
 */
package com.hp.mw.as.services.listeners;

import com.hp.mw.as.Container;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.util.logging.LogChannel;

import java.net.Socket;

public abstract class BaseRequestHandler extends AbstractRequestHandler {
    protected Socket m_socket;
    protected LogChannel m_channel;
    protected ListenerService m_requestHandlerPool;
    protected RequestContext m_requestContext;
    protected ResponseContext m_responseContext;
    protected Container m_container;
}
