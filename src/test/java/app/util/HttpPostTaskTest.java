/*
 * Exercises HttpPostTask against a real JDK HttpServer on a free loopback port, created before and
 * stopped after each test. The server echoes the request's method, Content-Type and body joined by
 * colons, so one string shows everything that was sent, and it answers with status 201 and a
 * Book-Key header. The static sendHttpPost is checked directly. The task form runs execute, waits
 * for the background work, then drains the main looper so the callback has run before the
 * assertions.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpPostTaskTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build url; a
        // backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes "method:content-type:body" and sends a Book-Key header.
        server.createContext("/post", exchange -> {
            String request = exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + ":" + FileUtils.readStream(exchange.getRequestBody());
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Book-Key", "k1");
            // Answering 201 rather than 200 shows that the callback gets the server's real status
            // code.
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and releases its port.
        server.stop(0);
    }

    @Test
    public void sendHttpPostReturnsBodyAndNamedHeader() {
        // The third argument names the response header to hand back. The body is sent already
        // URL-encoded, and the echo confirms it arrives unchanged with %20 intact.
        HttpPostTask.HttpResponse response = HttpPostTask.sendHttpPost(url, "a=1&b=x%20y", "Book-Key");

        assertEquals("POST:application/x-www-form-urlencoded:a=1&b=x%20y", response.body);
        assertEquals("k1", response.header);
    }

    @Test
    public void taskHandsBodyAndStatusCodeToCallback() throws Exception {
        // A two-slot array lets the lambda store its results, because a lambda can only capture
        // locals that are effectively final.
        String[] result = new String[2];
        HttpPostTask task = new HttpPostTask("id=7", (body, statusCode) -> {
            result[0] = body;
            result[1] = statusCode;
        });

        // get blocks for up to ten seconds while the background work runs; idle on the main looper
        // then runs the callback posted there.
        task.execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("POST:application/x-www-form-urlencoded:id=7", result[0]);
        // The status code reaches the callback as a string, not an int.
        assertEquals("201", result[1]);
    }

    @Test
    public void refusedConnectionGivesNull() throws Exception {
        int port;
        // Binding a ServerSocket to port 0 and closing it right away yields a port that was free
        // moments ago and now has no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The slots start non-null so that assertNull proves the callback ran and set them to
        // null, rather than never running at all.
        String[] result = {"", ""};

        new HttpPostTask("a=1", (body, statusCode) -> {
            result[0] = body;
            result[1] = statusCode;
        }).execute("http://127.0.0.1:" + port + "/post").get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(result[0]);
        assertNull(result[1]);
    }
}
