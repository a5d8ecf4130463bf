/*
 * Stand-in for the host's HTTP request handler (not part of the broker): run by the listener
 * service for each HTTP connection, it reads one request, fills the request and response contexts
 * the way the broker's adapters read them, hands the request to its container and closes the
 * response. A request that no container takes answers 404.
 */
package com.hp.mw.as.services.listeners.http;

import com.hp.mw.as.ContainerException;
import com.hp.mw.as.services.listeners.BaseRequestHandler;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

public class HttpRequestHandler extends BaseRequestHandler {
    public static final String CLASS = HttpRequestHandler.class.getName();

    public void executeImpl(ExecutionContext context) throws ExecutionException {
        try {
            HttpRequestInputStream in = new HttpRequestInputStream();
            in.setInputStream(m_socket.getInputStream(), 8192);
            in.readHeaders();
            HttpResponseOutputStream out = new HttpResponseOutputStream();
            out.setOutputStream(m_socket.getOutputStream(), 8192);
            out.setProtocol(in.getProtocol());
            boolean secure = m_socket instanceof SSLSocket;
            m_requestContext.setProperty("$URI$", in.getURI());
            m_requestContext.setProperty("$METHOD$", in.getMethod());
            m_requestContext.setProperty("$PROTOCOL$", in.getProtocol());
            m_requestContext.setProperty("$SCHEME$", secure ? "https" : "http");
            m_requestContext.setProperty("$SOCKET$", m_socket);
            m_requestContext.setProperty("$REQUEST_INPUT_STREAM$", in);
            m_responseContext.setProperty("$PROTOCOL$", in.getProtocol());
            m_responseContext.setProperty("$RESPONSE_OUTPUT_STREAM$", out);
            if (!m_container.processRequest(m_requestContext, m_responseContext)) {
                out.setStatusCode(404);
                out.setReasonPhrase("Not Found");
            }
            out.close();
        } catch (IOException e) {
            throw new ExecutionException(CLASS, 100, e);
        } catch (ContainerException e) {
            throw new ExecutionException(CLASS, 101, e);
        }
    }
}
