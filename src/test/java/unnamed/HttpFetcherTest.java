/*
 * Checks that HttpFetcher.download returns a response's whole body, whether its length is declared
 * or streamed, and null for a non-200 status or a null URL, against a local HttpServer started
 * once for the class.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpFetcherTest {
    private static HttpServer server;
    private static String base;
    /**
     * Bytes follow their index modulo 256, so truncation or reordering breaks the array
     * comparison.
     */
    private static final byte[] BODY = new byte[3000];

    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/len", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/chunked", ex -> {
            // Length 0 makes HttpServer stream the body chunked with no declared length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/missing", ex -> {
            // Length -1 sends no body at all.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void readsBodyUpToLengthOrToEnd() throws Exception {
        assertArrayEquals(BODY, new HttpFetcher().download(base + "/len"));
        assertArrayEquals(BODY, new HttpFetcher().download(base + "/chunked"));
    }

    @Test
    public void otherStatusOrNullUrlGivesNull() throws Exception {
        assertNull(new HttpFetcher().download(base + "/missing"));
        assertNull(new HttpFetcher().download(null));
    }
}
