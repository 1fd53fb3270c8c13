/*
 * Round-trips content through Decryptor. A helper encrypts plain bytes into a file laid out as
 * Decryptor reads it, and each test feeds that file back, then checks where the output lands and
 * what bytes it holds. The first test covers two paths: chapters, read back through the context's
 * private file input, and audio, which goes into a per-title folder. The second test checks that a
 * mismatched session key throws and leaves no output file behind.
 */
package app.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecryptorTest {

    /** Encrypts as Decryptor's header documents: IV, then AES/CBC/PKCS5 under SHA-256(bookKey + sessionKey). */
    private static File encrypt(File dir, String name, byte[] plain) throws Exception {
        // A fixed IV of sixteen 7s keeps the ciphertext deterministic. It is written in front of
        // the ciphertext as the file's first 16 bytes.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the SHA-256 of the two strings joined, "book-key" followed by "session-key".
        // The 32-byte digest selects AES-256, so the tests must pass the same two halves to
        // Decryptor.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("book-keysession-key".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            out.write(cipher.doFinal(plain));
        }
        return file;
    }

    @Test
    public void chaptersAreServedByNameAndAudioGoesUnderItsTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File book = Files.createTempDirectory("book").toFile();
        // The text is 10 characters times 1500, plus 26 characters of tags, giving 15026
        // characters, so the chapter spans many cipher blocks rather than one.
        String chapter = "<html><body>" + "page text ".repeat(1500) + "</body></html>";
        Decryptor.decryptChapter(context, encrypt(book, "c1.xhtml", chapter.getBytes(StandardCharsets.UTF_8)), "book-key", "session-key");
        assertEquals(chapter, new String(context.openFileInput("c1.xhtml").readAllBytes(), StandardCharsets.UTF_8));

        // 20001 is not a multiple of 16, so PKCS5 pads it to 1251 blocks: 20016 bytes of
        // ciphertext after the 16-byte IV. Because 31 is odd, i * 31 cycles through every byte
        // value.
        byte[] audio = new byte[20001];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);
        File out = Decryptor.decryptFile(context, "My Book", encrypt(book, "01.mp3", audio), "book-key", "session-key");
        assertEquals(new File(context.getFilesDir(), "audio/My Book/01.mp3"), out);
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void wrongSessionKeyFailsAndLeavesNoFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = encrypt(Files.createTempDirectory("book").toFile(), "p1.pdf", "%PDF-1.4 page".getBytes(StandardCharsets.UTF_8));
        // Only the session half differs, so the derived key differs; any Exception satisfies the
        // assertion.
        assertThrows(Exception.class, () -> Decryptor.decryptFile(context, file, "book-key", "other-session"));
        assertFalse(new File(context.getFilesDir(), "p1.pdf").exists());
    }
}
