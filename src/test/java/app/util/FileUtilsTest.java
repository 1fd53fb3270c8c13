/*
 * Checks two FileUtils helpers under Robolectric: that md5 renders a digest as lowercase
 * hexadecimal, and that unzip rebuilds an archive's entry paths under a target folder and returns
 * that folder. The archive is written into a JUnit temporary folder, so each run starts empty and
 * everything it creates is removed afterwards.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void md5IsLowerCaseHex() {
        // The expected value is 32 lowercase hex digits, two for each byte of a 16-byte MD5
        // digest, so an upper-case or unpadded rendering fails here.
        assertEquals("5d41402abc4b2a76b9719d911017c592", FileUtils.md5("hello"));
    }

    @Test
    public void unzipFillsFoldersAndReturnsTheFolder() throws Exception {
        File zip = temp.newFile("book.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry with no body comes before the file inside it, and unzip has to
            // accept both.
            out.putNextEntry(new ZipEntry("META-INF/"));
            out.putNextEntry(new ZipEntry("META-INF/container.xml"));
            out.write("<container/>".getBytes(StandardCharsets.UTF_8));
            // There are no directory entries for OEBPS or OEBPS/text, so unzip must create missing
            // parent folders from the file path itself.
            out.putNextEntry(new ZipEntry("OEBPS/text/ch1.html"));
            out.write("<p>1</p>".getBytes(StandardCharsets.UTF_8));
        }

        // The target is the archive path with "temp" appended, which keeps it inside the temporary
        // folder and so under its cleanup.
        File dir = FileUtils.unzip(zip.getPath(), zip.getPath() + "temp");

        assertEquals(zip.getPath() + "temp", dir.getPath());
        assertEquals("<container/>", FileUtils.readText(new File(dir, "META-INF/container.xml")));
        assertEquals("<p>1</p>", FileUtils.readText(new File(dir, "OEBPS/text/ch1.html")));
    }
}
