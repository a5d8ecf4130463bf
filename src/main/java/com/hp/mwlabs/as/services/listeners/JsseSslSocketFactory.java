/*
 * Builds one SSLContext from the properties and then delegates every socket and cipher-suite call
 * to that context's factory, so initialize must run before any of them. A key store file gives key
 * managers and a trust store file gives trust managers. Where either is absent, SSLContext.init
 * gets null and uses the JSSE default. Each socket made here gets the enableSessionCreation
 * setting.
 */
package com.hp.mwlabs.as.services.listeners;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Creates SSL sockets through JSSE, with the key and trust stores named by the properties given
 * to initialize: keyStoreFile, keyStorePassword, keyStoreType, keyType, useKeyStorePassAsKeyPass,
 * trustStoreFile, trustStorePassword, remoteTrustAlgorithm, protocolVersion and
 * enableSessionCreation. A store that is not named falls back to the JSSE default.
 */
public class JsseSslSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory m_factory;
    /**
     * Overwritten by initialize, which also falls back to true when the property is absent.
     */
    private boolean m_enableSessionCreation = true;

    /**
     * Sets up the SSL context from the properties.
     * @throws IllegalStateException if a store cannot be read or the context not made.
     */
    public void initialize(Properties props) {
        try {
            // This one type is used to load both the key store and the trust store.
            String type = props.getProperty("keyStoreType", KeyStore.getDefaultType());
            KeyManager[] keyManagers = null;
            String keyStoreFile = props.getProperty("keyStoreFile");
            if (keyStoreFile != null) {
                // A missing password stays null rather than becoming an empty array.
                char[] password = toChars(props.getProperty("keyStorePassword"));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    props.getProperty("keyType", KeyManagerFactory.getDefaultAlgorithm()));
                // the key password is the store password unless told otherwise
                boolean samePass = Boolean.valueOf(props.getProperty("useKeyStorePassAsKeyPass", "true")).booleanValue();
                // Boolean.valueOf is true only for "true" in any case, so any other value turns
                // samePass off and the keys are recovered with a null password.
                kmf.init(loadStore(keyStoreFile, type, password), samePass ? password : null);
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            String trustStoreFile = props.getProperty("trustStoreFile");
            if (trustStoreFile != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    props.getProperty("remoteTrustAlgorithm", TrustManagerFactory.getDefaultAlgorithm()));
                // The trust store reuses keyStoreType, and its password may be null.
                tmf.init(loadStore(trustStoreFile, type, toChars(props.getProperty("trustStorePassword"))));
                trustManagers = tmf.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance(props.getProperty("protocolVersion", "TLS"));
            // Null key or trust manager arrays and a null SecureRandom make JSSE use its installed
            // defaults.
            context.init(keyManagers, trustManagers, null);
            m_factory = context.getSocketFactory();
            // Set last, so when any step above fails, both fields keep their earlier values.
            m_enableSessionCreation = Boolean.valueOf(props.getProperty("enableSessionCreation", "true")).booleanValue();
        } catch (GeneralSecurityException e) {
            // Both checked failure kinds become an unchecked exception that keeps the cause.
            throw new IllegalStateException("Cannot set up SSL: " + e, e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot set up SSL: " + e, e);
        }
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    /**
     * Opens the file itself and closes it in finally, even when load throws.
     */
    private static KeyStore loadStore(String file, String type, char[] password)
        throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        return store;
    }

    /**
     * Every createSocket overload passes its new socket through here to apply the session-creation
     * setting.
     */
    private Socket configure(Socket socket) {
        ((SSLSocket) socket).setEnableSessionCreation(m_enableSessionCreation);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return configure(m_factory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(m_factory.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(m_factory.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(m_factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Layers SSL over an already connected socket; autoClose decides whether closing the SSL
     * socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return configure(m_factory.createSocket(s, host, port, autoClose));
    }

    public String[] getDefaultCipherSuites() {
        return m_factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }
}
