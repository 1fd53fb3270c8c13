package app.epub;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scheme (the server stand-in encrypts the same way): AES/CBC/PKCS5Padding from javax.crypto; the
 * key is the 32 bytes of SHA-256 over the UTF-8 bytes of (bookKey + sessionKey), where bookKey is
 * the book's stored Book-Key and sessionKey the account's sessionKey; an encrypted file is a
 * 16-byte random IV followed by the ciphertext.
 * Book files are decrypted into the app's files dir under their own name, so that
 * openFileInput(name) serves them; audio chapters go to <filesDir>/audio/<title>/<name>.
 */
public class Decryptor {

    public static void decryptChapter(Context context, File chapter, String bookKey, String sessionKey) throws Exception {
        decryptFile(context, chapter, bookKey, sessionKey);
    }

    public static void decryptScriptedChapter(Context context, File chapter, String bookKey, String sessionKey) throws Exception {
        decryptFile(context, chapter, bookKey, sessionKey);
    }

    public static File decrypt(Context context, File file, String bookKey, String sessionKey) throws Exception {
        return decryptFile(context, file, bookKey, sessionKey);
    }

    public static File decryptFile(Context context, File file, String bookKey, String sessionKey) throws Exception {
        return decryptTo(file, new File(context.getFilesDir(), file.getName()), bookKey, sessionKey);
    }

    public static void decrypt(Context context, String title, File file, String bookKey, String sessionKey) throws Exception {
        decryptFile(context, title, file, bookKey, sessionKey);
    }

    public static File decryptFile(Context context, String title, File file, String bookKey, String sessionKey) throws Exception {
        File dir = new File(new File(context.getFilesDir(), "audio"), title);
        dir.mkdirs();
        return decryptTo(file, new File(dir, file.getName()), bookKey, sessionKey);
    }

    private static File decryptTo(File in, File out, String bookKey, String sessionKey) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((bookKey + sessionKey).getBytes(StandardCharsets.UTF_8));
        DataInputStream input = new DataInputStream(new FileInputStream(in));
        FileOutputStream output = new FileOutputStream(out);
        try {
            byte[] iv = new byte[16];
            input.readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // null while the input is shorter than one block
                byte[] plain = cipher.update(buffer, 0, read);
                if (plain != null) {
                    output.write(plain);
                }
            }
            output.write(cipher.doFinal());
        } catch (Exception e) {
            // callers take an existing output file as decrypted
            out.delete();
            throw e;
        } finally {
            input.close();
            output.close();
        }
        return out;
    }
}
