/*
 * Stand-in for the host service framework (not part of the broker): a service's configuration
 * document and the URL it was read from.
 */
package com.hp.mw.csf;

import java.net.URL;

import org.w3c.dom.Document;

public class Configuration {
    private final URL m_url;
    private Document m_document;

    public Configuration(URL url, Document document) {
        m_url = url;
        m_document = document;
    }

    public URL getURL() {
        return m_url;
    }

    public Document getDocument() {
        return m_document;
    }

    public void setDocument(Document document) {
        m_document = document;
    }
}
