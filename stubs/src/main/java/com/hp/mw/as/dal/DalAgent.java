/*
 * Stand-in for the DAL agent (not part of the broker), the process that starts and stops
 * application-server VMs on a host for the broker's activation. It launches nothing: it keeps a
 * table of what it was asked to launch, assigning each a process id and launch time, answers from
 * that table, and prints every command it receives.
 *
 *   DalAgent [-http PORT] [-socket PORT]      (12346 and 12345 by default)
 *
 * HTTP side: /launch, /process, /status, /destroy and /ping with DAL-* headers. Socket side:
 * "Cmd-Length = N", an empty line and the N-byte command, scrambled as the activation sends it;
 * answered "OK".
 */
package com.hp.mw.as.dal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DalAgent {
    /** One launch: the command and what the agent assigned. */
    static class Process {
        final String m_command;
        final String m_id;
        final long m_launchTime = System.currentTimeMillis();
        boolean m_destroyed;

        Process(String command, String id) {
            m_command = command;
            m_id = id;
        }
    }

    private final List m_processes = new ArrayList();
    private final List m_received = Collections.synchronizedList(new ArrayList());
    private final HttpServer m_http;
    private final ServerSocket m_socket;

    public DalAgent(int httpPort, int socketPort) throws IOException {
        m_http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        m_http.createContext("/", this::handle);
        m_socket = new ServerSocket(socketPort);
    }

    public static void main(String[] args) throws IOException {
        int http = 12346;
        int socket = 12345;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-http")) {
                http = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-socket")) {
                socket = Integer.parseInt(args[i + 1]);
            }
        }
        new DalAgent(http, socket).start();
        System.out.println("DAL agent: HTTP on port " + http + ", socket on port " + socket);
    }

    public void start() {
        m_http.start();
        Thread acceptor = new Thread("dal-socket") {
            public void run() {
                while (!m_socket.isClosed()) {
                    try (Socket s = m_socket.accept()) {
                        if (!m_socket.isClosed()) {
                            handle(s);
                        }
                    } catch (IOException e) {
                        if (!m_socket.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        m_socket.close();
        m_http.stop(0);
    }

    /** Every command received so far, as printed. */
    public List getReceived() {
        return new ArrayList(m_received);
    }

    private void received(String line) {
        m_received.add(line);
        System.out.println(line);
    }

    private synchronized Process launch(String command) {
        Process p = new Process(command, String.valueOf(1000 + m_processes.size()));
        m_processes.add(p);
        return p;
    }

    /** The newest process of that command (or id), destroyed or not; null if none. */
    private synchronized Process find(String command, String id) {
        for (int i = m_processes.size() - 1; i >= 0; i--) {
            Process p = (Process) m_processes.get(i);
            if (p.m_command.equals(command) || p.m_id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        Headers out = exchange.getResponseHeaders();
        String path = exchange.getRequestURI().getPath().substring(1);
        StringBuffer command = new StringBuffer(String.valueOf(in.getFirst("DAL-Application")));
        for (int i = 1; in.getFirst("DAL-Argument-" + i) != null; i++) {
            command.append(' ').append(in.getFirst("DAL-Argument-" + i));
        }
        String id = in.getFirst("DAL-Process-Id");
        received(path + (path.equals("launch") || path.equals("process") ? " " + command : id != null ? " " + id : ""));
        Process p = null;
        if (path.equals("launch")) {
            p = launch(command.toString());
        } else if (path.equals("process") || path.equals("status") || path.equals("destroy")) {
            p = find(path.equals("process") ? command.toString() : null, id);
        }
        String body = "";
        if (p == null && !path.equals("ping")) {
            out.set("DAL-Status-Code", "404");
            out.set("DAL-Reason-Phrase", "No such process");
        } else {
            out.set("DAL-Status-Code", "200");
            if (p != null) {
                synchronized (this) {
                    p.m_destroyed |= path.equals("destroy");
                    out.set("DAL-Process-Id", p.m_id);
                    out.set("DAL-Launch-Time", String.valueOf(p.m_launchTime));
                    out.set("DAL-Exit-Value", p.m_destroyed ? "0" : "-2");
                }
                body = path.equals("launch") ? "launched process " + p.m_id + ": " + p.m_command + "\n" : "";
            }
        }
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes("ISO-8859-1"));
        exchange.close();
    }

    private void handle(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String header = line(in);
        if (header.indexOf('=') < 0) {
            return; // a connection that sends no command only checks that the agent is there
        }
        line(in);
        int length = Integer.parseInt(header.substring(header.indexOf('=') + 1).trim());
        byte[] scrambled = in.readNBytes(length);
        // the activation chains each byte with the last one, starting from the command length
        StringBuffer command = new StringBuffer();
        char last = (char) (length % 254 + 1);
        for (int i = 0; i < scrambled.length; i++) {
            char c = (char) (scrambled[i] & 0xff);
            char plain = (char) ((c ^ last) & 0xff);
            command.append(plain == 4 ? ' ' : plain);
            last = (char) ((last + c) % 254 + 1);
        }
        received(command.toString());
        launch(command.toString());
        s.getOutputStream().write("OK\0".getBytes("ISO-8859-1"));
        s.getOutputStream().flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            line.write(c);
        }
        return line.toString("ISO-8859-1");
    }
}
