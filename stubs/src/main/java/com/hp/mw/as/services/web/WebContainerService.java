/*
 * Stand-in for a backend VM's web container (not part of the broker): it answers every request
 * with a plain-text body naming its VM (its kernel's name), the method and URI it got, and then
 * the posted body, byte for byte.
 */
package com.hp.mw.as.services.web;

import com.hp.mw.as.Container;
import com.hp.mw.as.ContainerException;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;

public class WebContainerService implements Service, Container {
    public static final String CLASS = WebContainerService.class.getName();

    private ServiceContext m_context;

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public boolean processRequest(RequestContext request, ResponseContext response) throws ContainerException {
        RequestInputStream in = (RequestInputStream) request.getProperty("$REQUEST_INPUT_STREAM$");
        ResponseOutputStream out = (ResponseOutputStream) response.getProperty("$RESPONSE_OUTPUT_STREAM$");
        try {
            // the body follows the environment; its length is the Post-Length header
            String length = in.getHeader("Post-Length");
            byte[] body = in.readNBytes(Integer.parseInt(length != null ? length : "0"));
            out.addHeader("Content-Type", "text/plain");
            out.write(m_context.getKernel().getEmbeddorName() + " " + request.getProperty("$METHOD$") + " "
                + request.getProperty("$URI$") + "\n");
            out.write(body);
            out.flush();
            return true;
        } catch (IOException e) {
            throw new ContainerException(CLASS, 100, e);
        }
    }
}
