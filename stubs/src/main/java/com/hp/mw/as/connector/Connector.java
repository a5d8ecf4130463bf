/*
 * Stand-in for a web-server connector (not part of the broker): sends requests over the Sapphire
 * protocol, the way a web server's plug-in forwards them, and prints each reply as it came back.
 *
 *   Connector [-post BODY] [-cookie COOKIE] [-notcgi] [-jlbb COUNT] <sapphire URL> <path[?query]>
 *
 * Without -jlbb it sends one request on a new connection and reads the reply to its end. With
 * -jlbb it opens one persistent ("JLBB:") connection and sends COUNT requests on it, reading each
 * chunked reply. The environment uses CGI names; with -notcgi the request carries HPNOTCGI, which
 * turns their translation off.
 */
package com.hp.mw.as.connector;

import com.hp.mwlabs.as.io.ChunkInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Connector {
    private static final String HANDSHAKE = "Sapphire_Protocol=Sapphire4.0\n\n";

    private String m_method = "GET";
    private byte[] m_body = new byte[0];
    private String m_cookie;
    private boolean m_notCgi;

    public static void main(String[] args) throws IOException {
        Connector connector = new Connector();
        int count = 0;
        int i = 0;
        for (; i < args.length - 2; i++) {
            if (args[i].equals("-post")) {
                connector.setPost(args[++i].getBytes("ISO-8859-1"));
            } else if (args[i].equals("-cookie")) {
                connector.setCookie(args[++i]);
            } else if (args[i].equals("-notcgi")) {
                connector.setNotCgi(true);
            } else if (args[i].equals("-jlbb")) {
                count = Integer.parseInt(args[++i]);
            }
        }
        if (args.length - i != 2) {
            System.err.println("Usage: Connector [-post BODY] [-cookie COOKIE] [-notcgi] [-jlbb COUNT] <sapphire URL> <path>");
            System.exit(2);
        }
        URL url = new URL(args[i]);
        List replies = count > 0 ? connector.sendPersistent(url, args[i + 1], count) : List.of(connector.send(url, args[i + 1]));
        for (Object reply : replies) {
            System.out.write((byte[]) reply);
            System.out.println();
        }
        System.out.flush();
    }

    /** Makes the requests POSTs of this body. */
    public void setPost(byte[] body) {
        m_method = "POST";
        m_body = body;
    }

    public void setCookie(String cookie) {
        m_cookie = cookie;
    }

    public void setNotCgi(boolean notCgi) {
        m_notCgi = notCgi;
    }

    /** Sends one request on a new connection and returns the reply. */
    public byte[] send(URL url, String path) throws IOException {
        URLConnection connection = open(url);
        InputStream in = connection.getInputStream();
        try {
            writeRequest(connection.getOutputStream(), path);
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Sends <code>count</code> requests on one persistent connection and returns the replies. */
    public List sendPersistent(URL url, String path, int count) throws IOException {
        URLConnection connection = open(url);
        InputStream socketIn = connection.getInputStream();
        List replies = new ArrayList();
        try {
            OutputStream out = connection.getOutputStream();
            out.write("JLBB:60000\n".getBytes("ISO-8859-1"));
            ChunkInputStream in = new ChunkInputStream(socketIn);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    in.close();
                    in.reset();
                }
                writeRequest(out, path);
                replies.add(in.readAllBytes());
            }
        } finally {
            socketIn.close();
        }
        return replies;
    }

    private static URLConnection open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        byte[] handshake = connection.getInputStream().readNBytes(HANDSHAKE.length());
        if (!HANDSHAKE.equals(new String(handshake, "ISO-8859-1"))) {
            throw new IOException("No Sapphire handshake from " + url);
        }
        return connection;
    }

    private void writeRequest(OutputStream out, String path) throws IOException {
        int q = path.indexOf('?');
        StringBuffer env = new StringBuffer();
        entry(env, "SERVER_PROTOCOL", "HTTP/1.0");
        entry(env, "REQUEST_METHOD", m_method);
        entry(env, "PATH_INFO", q < 0 ? path : path.substring(0, q));
        entry(env, "SERVER_NAME", "localhost");
        entry(env, "REMOTE_ADDR", "127.0.0.1");
        if (q >= 0) {
            entry(env, "QUERY_STRING", path.substring(q + 1));
        }
        if (m_cookie != null) {
            entry(env, "HTTP_COOKIE", m_cookie);
        }
        if (m_body.length > 0) {
            entry(env, "CONTENT_LENGTH", String.valueOf(m_body.length));
        }
        byte[] envBytes = env.toString().getBytes("ISO-8859-1");
        String header = "Env-Length = " + envBytes.length + "\nPost-Length = " + m_body.length + "\n"
            + (m_notCgi ? "HPNOTCGI = true\n" : "") + "\n";
        out.write(header.getBytes("ISO-8859-1"));
        out.write(envBytes);
        out.write(m_body);
        out.flush();
    }

    private static void entry(StringBuffer env, String name, String value) {
        env.append(name).append('=').append(value).append((char) 4);
    }
}
