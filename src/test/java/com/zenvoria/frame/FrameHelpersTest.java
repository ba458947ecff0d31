/*
 * Exercises HttpHelper and IOHelper against a fresh HttpServer per test and checks how
 * BusinessException reports failures, including its parsing of an Oracle error text. The server
 * echoes the method, path and UTF-8 body of each request, so a response shows exactly what the
 * helper sent.
 */
package com.zenvoria.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zenvoria.frame.exception.BusinessException;
import com.zenvoria.frame.http.HttpHelper;
import com.zenvoria.frame.http.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FrameHelpersTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] answer = (exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // /missing answers 404 so the non-200 path can be tested. The length sent must be the
            // byte count, not the character count, since the body holds UTF-8 text.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        // A GET sends no body, so the echo ends in the space after the path.
        assertEquals("GET /query ", HttpHelper.getMsg(base + "/query", 5));
        assertEquals("POST /form a=1&b=处方", HttpHelper.postMsg(base + "/form", "a=1&b=处方", 5));
    }

    @Test
    public void non200AnswerGivesBusinessException() {
        try {
            HttpHelper.getMsg(base + "/missing", 5);
            fail();
        } catch (BusinessException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }

    @Test
    public void ioHelperReadsStreamsAndFiles() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps, turning 256 into 0, so the data repeats every 256 bytes.
            data[i] = (byte) i;
        }
        assertArrayEquals(data, IOHelper.writeToBytes(new ByteArrayInputStream(data)));
        assertEquals(4500, IOHelper.writeToBytes(new ByteArrayInputStream(data), 4500).length);
        File file = File.createTempFile("iohelper", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "药房".getBytes(StandardCharsets.UTF_8));
        assertEquals("药房", IOHelper.writeToString(file, "UTF-8"));
        // The file holds six UTF-8 bytes before this write. Reading back exactly the 5,000 bytes
        // shows that writeToFile replaces the contents rather than appending.
        IOHelper.writeToFile(new ByteArrayInputStream(data), file);
        assertArrayEquals(data, IOHelper.writeToBytes(file));
        try {
            IOHelper.writeToFile(new ByteArrayInputStream(data), new File(file.getParentFile(), "no-such-dir/out.bin"));
            fail("a file that can't be written is a failure");
        } catch (BusinessException expected) {
        }
    }

    @Test
    public void oracleMessageGivesErrorNumberAndText() {
        // The asserts expect the part between "ORA-20001: " and "::" as errorNo, and the text
        // after "::" up to the next "ORA-" as the message, with its trailing space kept.
        BusinessException e = new BusinessException(new Exception("X: ORA-20001: ORA123::stock too low ORA-06512"));
        assertEquals("ORA123", e.errorNo);
        assertEquals("stock too low ", e.getMessage());
    }
}
