/*
 * Runs HTTPUtils.postRequest against a local JDK HttpServer that SignetConfig's SERVICE_URL points
 * at. The handler stores the last request body and Content-Type in fields the tests read
 * afterwards, and picks its answer by path: "/m/fail" gets status 500, "/m/junk" gets "<html>",
 * and any other path gets JSON with errCode "9". The tests check what is sent for a String body
 * versus a bean, and that a bad status or an unreadable answer ends in SignetException.
 */
package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.PinVerifyRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPUtilsTest {
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test after postRequest returns.
     */
    private String received;
    private String contentType;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when SERVICE_URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/MSSPServer/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                // Reads the body one byte at a time until end of stream, then decodes it as UTF-8.
                for (int n; (n = in.read()) != -1;) {
                    body.write(n);
                }
                received = body.toString("UTF-8");
                contentType = ex.getRequestHeaders().getFirst("Content-Type");
                String path = ex.getRequestURI().getPath();
                int status = path.endsWith("/m/fail") ? 500 : 200;
                // Any path other than junk gets a well-formed error answer, so a 200 call still
                // parses.
                byte[] answer = (path.endsWith("/m/junk") ? "<html>" : "{\"errCode\":\"9\",\"errMsg\":\"no\"}").getBytes("UTF-8");
                // The length is known up front, so the response has a fixed length.
                ex.sendResponseHeaders(status, answer.length);
                OutputStream out = ex.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        // Set after start so the real port is known; configMap is static, so the entry stays set
        // for later tests in the same JVM.
        SignetConfig.configMap.put(SignetConfig.SERVICE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/MSSPServer/m/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void stringGoesVerbatimBeanAsJsonAndErrCodeIsReturned() {
        MSSPResponseBase r = HTTPUtils.postRequest("m/reportbug", "crash log {", MSSPResponseBase.class);
        // A String body is sent as it is, even when it is not valid JSON.
        assertEquals("crash log {", received);
        assertEquals("application/json;charset=UTF-8", contentType);
        // An errCode in a well-formed answer comes back in the response object instead of being
        // thrown.
        assertEquals("9", r.getErrCode());

        PinVerifyRequest req = new PinVerifyRequest();
        req.setPin("p1");
        HTTPUtils.postRequest("m/checkpin", req, MSSPResponseBase.class);
        // A bean is serialized to JSON with only its set field.
        assertEquals("{\"pin\":\"p1\"}", received);
    }

    @Test
    public void badStatusAndUnreadableAnswerThrowSignetException() {
        // "m/fail" answers with status 500 and "m/junk" answers 200 with a body that is not JSON;
        // both must throw.
        for (String path : new String[] {"m/fail", "m/junk"}) {
            try {
                HTTPUtils.postRequest(path, "x", MSSPResponseBase.class);
                fail(path);
            } catch (SignetException expected) {
            }
        }
    }
}
