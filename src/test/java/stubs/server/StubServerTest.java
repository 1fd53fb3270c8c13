/*
 * Checks the test HTTPS server end to end from inside Robolectric. A login with a wrong password
 * is refused with a password error, while the right one returns the login and encrypt keys. A book
 * download then answers with a link in its body and the book key in a Book-Key header. The zip
 * fetched from that link holds an encrypted chapter, which Decryptor turns into readable XHTML
 * using both keys.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.epub.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server stand-in over real HTTPS from inside Robolectric (Conscrypt, the JVM's trust store, the hosts file). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServerTest {
    private static final String LOGIN = "https://apiv2.ebookstore.example/legacy/login";

    @Test
    public void refusesWrongPasswordAndServesProtectedBookThatDecrypts() throws Exception {
        // start, then reset, returns the server to its initial data.
        StubServer.start().reset();
        JSONObject refused = new JSONObject(post(LOGIN, "username=aina&password=garden24", null));
        assertTrue(refused.getString("message").contains("Username or Password"));
        assertTrue(refused.getJSONObject("errors").has("password"));

        JSONObject account = new JSONObject(post(LOGIN, "username=aina&password=garden42", null));
        String[] bookKey = new String[1];
        // The body of the answer is the download link, while the book key is passed out through
        // the one-element array.
        String link = post("https://apiv2.bookstore.example/legacy/book/download/",
                "username=aina&book_id=1002&login_key=" + account.getString("login_key"), bookKey);
        byte[] chapter = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(link)))) {
            // Every entry is read and only OEBPS/c1.xhtml is kept; if it is missing, chapter stays
            // null and Files.write throws.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("OEBPS/c1.xhtml")) chapter = zip.readAllBytes();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // The chapter is written to the cache directory because decryptFile takes a File.
        File encrypted = new File(app.getCacheDir(), "c1.xhtml");
        Files.write(encrypted.toPath(), chapter);
        String text = new String(Files.readAllBytes(Decryptor.decryptFile(app, encrypted, bookKey[0], account.getString("encrypt_key")).toPath()), UTF_8);
        assertTrue(text.contains("<h1>The Spring</h1>"));
    }

    private static String post(String url, String form, String[] bookKey) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns HttpURLConnection's default GET into a POST with the form as its
        // body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        if (bookKey != null) bookKey[0] = c.getHeaderField("Book-Key");
        // getInputStream throws on an error status, and the refused login is read through here
        // too, so it must come back with a success status.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private static byte[] get(String url) throws IOException {
        return new URL(url).openStream().readAllBytes();
    }
}
