package com.hp.mwlabs.as.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.RequestContext;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.io.sapphire.SapphireRequestInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;

/** The rules the request path's streams rest on. */
public class StreamsTest {
    private static <T extends RequestInputStream> T over(T stream, String text, int bufferSize) {
        stream.setInputStream(new ByteArrayInputStream(text.getBytes()), bufferSize);
        return stream;
    }

    @Test
    public void headersLinesAndTheBodyAfterThemSurviveASmallBuffer() throws IOException {
        RequestInputStream in = over(new RequestInputStream(),
            "Cookie: a=1\r\nX-Long: " + "v".repeat(40) + "\r\ncookie:  b=2 \n\nbody\r\nbytes", 7);
        in.readHeaders();
        assertTrue(in.areHeadersRead());
        assertEquals("b=2", in.getHeader("COOKIE"));
        assertEquals("[a=1, b=2]", Collections.list(in.getHeaders("Cookie")).toString());
        assertEquals("[Cookie, X-Long, cookie]", Collections.list(in.getHeaderNames()).toString());
        assertEquals("body\r\nbytes", new String(in.readAllBytes()));
        assertNull(in.readLine());
    }

    @Test
    public void responseStatusLineErrors() throws IOException {
        ResponseInputStream ok = over(new ResponseInputStream(), "HTTP/1.0 503 Busy\r\nA: b\r\n\r\nrest", 4);
        assertEquals(503, ok.getStatusCode());
        assertEquals("b", ok.getHeader("a"));
        assertEquals("rest", new String(ok.readAllBytes()));
        String[] bad = {"\r\n\r\n", "HTTP/1.0\r\n\r\n", "HTTP/1.0 abc OK\r\n\r\n", "HTTP/1.0 200\r\n\r\n", "HTTP/1.0 200 OK\r\nno colon\r\n\r\n"};
        String[] ids = {"#101", "#102", "#102", "#103", "#100"};
        for (int i = 0; i < bad.length; i++) {
            try {
                over(new ResponseInputStream(), bad[i], 64).readHeaders();
                fail(bad[i]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(ids[i]));
            }
        }
    }

    @Test
    public void chunksCarrySeveralMessagesOverOneStream() throws IOException {
        byte[] first = new byte[2500];
        new Random(1).nextBytes(first);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ChunkOutputStream out = new ChunkOutputStream(wire, 1000);
        out.write(first);
        out.close();
        out.reset();
        out.write("second".getBytes());
        out.close();
        ChunkInputStream in = new ChunkInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertArrayEquals(first, in.readAllBytes());
        in.close();
        in.reset();
        assertEquals("second", new String(in.readAllBytes()));
        // an exact multiple of the chunk size still ends with an empty terminal chunk
        wire.reset();
        out = new ChunkOutputStream(wire, 4);
        out.write("12345678".getBytes());
        out.close();
        assertEquals(4 + 8 + 8 + 4, wire.size());
    }

    @Test(timeout = 10000)
    public void aStreamEndingInsideAChunkOrTheEnvironmentFails() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ChunkOutputStream out = new ChunkOutputStream(wire, 1000);
        out.write("cut short".getBytes());
        out.close();
        ChunkInputStream chunks = new ChunkInputStream(new ByteArrayInputStream(wire.toByteArray(), 0, wire.size() - 3));
        try {
            chunks.readAllBytes();
            fail("read past the end");
        } catch (EOFException e) {
            // the stream ended inside the chunk
        }
        SapphireRequestInputStream in = over(new SapphireRequestInputStream(), "Post-Length = 0\n\nPATH_INFO=/p", 8);
        in.setRequestContext(new RequestContext());
        in.readHeaders();
        in.setRequestLine("Env-Length = 100");
        try {
            in.readEnv();
            fail("read past the end");
        } catch (EOFException e) {
            // the stream ended inside the environment
        }
    }

    @Test
    public void responseStatusLineAndHeadersPrecedeTheBodyUnlessMarkedWritten() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        HttpResponseOutputStream out = new HttpResponseOutputStream();
        out.setOutputStream(wire, 16);
        out.setProtocol("HTTP/1.1");
        out.setStatusCode(404);
        out.setReasonPhrase("Not Found");
        out.addHeader("Set-Cookie", "a=1");
        out.addHeader("Set-Cookie", "b=2");
        out.write("gone");
        out.close();
        assertEquals("HTTP/1.1 404 Not Found\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\n\r\ngone", wire.toString());
        wire.reset();
        out.setOutputStream(wire, 16);
        out.setHeadersWritten(true);
        out.write("raw".getBytes());
        out.close();
        assertEquals("raw", wire.toString());
    }

    @Test
    public void environmentIsTranslatedUnlessHPNOTCGI() throws IOException {
        String env = "QUERY_STRING=a=1\u0004HTTP_COOKIE=c=2\u0004x-hp-req-$SCHEME$=https\u0004PATH_INFO=/p\u0004";
        SapphireRequestInputStream in = over(new SapphireRequestInputStream(), "Post-Length = 0\n\n" + env, 8);
        RequestContext context = new RequestContext();
        in.setRequestContext(context);
        in.readHeaders();
        in.setRequestLine("Env-Length = " + env.length());
        in.readEnv();
        assertEquals("a=1", in.getHeader("Query-String"));
        assertEquals("c=2", in.getHeader("Cookie"));
        assertEquals("/p", in.getHeader("PATH_INFO"));
        assertEquals("https", context.getProperty("$SCHEME$"));
        in = over(new SapphireRequestInputStream(), "HPNOTCGI = true\n\n" + env, 8);
        in.setRequestContext(context);
        in.readHeaders();
        in.setRequestLine("Env-Length = " + env.length());
        in.readEnv();
        assertNull(in.getHeader("Query-String"));
        assertEquals("a=1", in.getHeader("QUERY_STRING"));
        // a first line without " = " gives no Env-Length header, and no environment
        in = over(new SapphireRequestInputStream(), "\n" + env, 8);
        in.setRequestContext(context);
        in.readHeaders();
        in.setRequestLine("Env-Length");
        in.readEnv();
        assertNull(in.getHeader("PATH_INFO"));
    }
}
